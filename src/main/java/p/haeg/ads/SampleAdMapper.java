/*
 * Converts a SampleAd to ContentValues for writing to a database, and one cursor row back to a
 * SampleAd.
 */
package p.haeg.ads;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.features.samplead.SampleAd;

public class SampleAdMapper extends CursorMapper<SampleAd> {

    @NonNull
    public ContentValues toContentValues(SampleAd sampleAd) {
        ContentValues contentValues = new ContentValues();
        // A null ad gives empty values rather than null.
        if (sampleAd == null) {
            return contentValues;
        }

        contentValues.put("cid", sampleAd.getCreativeId());
        contentValues.put("adnid", sampleAd.getAdNetwork());
        contentValues.put("adf", sampleAd.getAdFormat());
        contentValues.put("adfp", sampleAd.getPresentationAdFormat());
        contentValues.put("adfc", sampleAd.getAdFormatClass());
        contentValues.put("sample_time", sampleAd.getSampleTimestamp());
        return contentValues;
    }

    @Nullable
    @Override
    public SampleAd fromCursor(Cursor cursor) {
        // A null or empty cursor gives null. The cursor is not moved, so its current row is read
        // by columns 1 to 6, in the same order the fields are written above; column 0 is not read.
        if (cursor != null && cursor.getCount() >= 1) {
            final SampleAd sampleAd = new SampleAd();
            sampleAd.setCreativeId(cursor.getString(1));
            sampleAd.setAdNetwork(cursor.getInt(2));
            sampleAd.setAdFormat(cursor.getInt(3));
            sampleAd.setPresentationAdFormat(cursor.getInt(4));
            sampleAd.setAdFormatClass(cursor.getInt(5));
            sampleAd.setSampleTimestamp(cursor.getLong(6));
            return sampleAd;
        }
        return null;
    }
}
