/*
 * Returns fixed display texts, a link and an asset file name through static getters; most texts
 * are Russian literals, and none are read from resources or localised.
 */
package com.welsalia.codes.cdialog.customize;

public class Strings {

    public static String getTitle() {
        return "YouTube Mod";
    }

    public static String getSubtitle() {
        return "Сделал Разработчик";
    }

    public static String getMessage() {
        return "Данное приложение подготовила команда телеграм канала @ExampleChannel";
    }

    public static String getPositiveButton() {
        return "Телеграм";
    }

    public static String getNegativeButton() {
        return "Закрыть";
    }

    /**
     * The target is kept apart from the positive button label, so the label and its link can
     * change independently.
     */
    public static String getPositiveButtonLink() {
        return "https://channel.example/";
    }

    public static String getSwitch(){
        return "Не показывать больше";
    }

    public static String getIconName() {
        return "avatar.png";
    }

}
