/*
 * Plain mutable product record whose fields default to a 30-day offer priced at 3990000 micros.
 */
package app.dialog;

public class Product {
    public String sku = "subs_1month";
    public String price = "$3.99";
    public long priceMicros = 3990000;
    public String title = "1 months of access";
    public int periodDays = 30;
}
