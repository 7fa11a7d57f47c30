/*
 * Orders CloudInfo items for the file lists. Items are compared by title and then by modification
 * time, or the reverse when date comes first, with size as the last tie-break. compare flips the
 * sign for descending order. When the folder-first preference is on, folders come before files in
 * either direction. The newInstance factories map a sort number to name or date order and to a
 * direction.
 */
package com.mivavan.cloudpager.cloud;

import android.content.Context;

import com.mivavan.cloudpager.R;
import com.mivavan.util.PrefUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class CloudComparator implements Comparator {

    /**
     * False by default. When false, compare negates rawCompare, so later dates, later titles and
     * bigger sizes come first.
     */
    public boolean isAscending;

    /**
     * True compares titles before dates; false compares dates before titles.
     */
    public boolean isNameFirst;

    private boolean isFolderFirst = true;

    private Context context;

    public CloudComparator(Context c) {
        isNameFirst = false;
        isAscending = false;
        context = c;
    }

    private CloudComparator(Context c, boolean isNameFirst, boolean isAscending) {
        this.isNameFirst = isNameFirst;
        this.isAscending = isAscending;
        context = c;

    }

    public CloudComparator(Context c, boolean isNameFirst, boolean isAscending, boolean isFolderFirst) {
        this.isNameFirst = isNameFirst;
        this.isAscending = isAscending;
        this.isFolderFirst = isFolderFirst;
        context = c;

    }

    private int compareDates(CloudInfo a, CloudInfo b) {
        return a.modifiedTime < b.modifiedTime ? -1 : (a.modifiedTime == b.modifiedTime ? 0 : 1);
    }

    private int comparePaths(CloudInfo a, CloudInfo b) {
        // Uses the device's default locale. SECONDARY strength makes letters that differ only in
        // case compare equal, while accented letters still differ.
        Collator c = Collator.getInstance(Locale.getDefault());
        c.setStrength(Collator.SECONDARY);
        return c.compare(a.title, b.title);
    }

    /**
     * Sort values: 0 is titles ascending, 1 titles descending, 2 dates ascending, 3 dates
     * descending. Any other value falls back to dates descending.
     */
    public static CloudComparator newInstance(Context c, int sortby) {
        CloudComparator mCloudComparator;
        switch (sortby) {
            case 0:
                mCloudComparator = new CloudComparator(c, true, true);
                break;
            case 1:
                mCloudComparator = new CloudComparator(c, true, false);
                break;
            case 2:
                mCloudComparator = new CloudComparator(c, false, true);
                break;
            case 3:
                mCloudComparator = new CloudComparator(c, false, false);
                break;
            default:
                mCloudComparator = new CloudComparator(c, false, false);
                break;
        }
        return mCloudComparator;
    }

    /**
     * Uses the same mapping as the two-argument factory and also stores the folder-first flag.
     */
    public static CloudComparator newInstance(Context c, int sortby, boolean isFolderFirst) {
        CloudComparator mCloudComparator;
        switch (sortby) {
            case 0:
                mCloudComparator = new CloudComparator(c, true, true, isFolderFirst);
                break;
            case 1:
                mCloudComparator = new CloudComparator(c, true, false, isFolderFirst);
                break;
            case 2:
                mCloudComparator = new CloudComparator(c, false, true, isFolderFirst);
                break;
            case 3:
                mCloudComparator = new CloudComparator(c, false, false, isFolderFirst);
                break;
            default:
                mCloudComparator = new CloudComparator(c, false, false, isFolderFirst);
                break;
        }
        return mCloudComparator;
    }

    public int compare(CloudInfo lhs, CloudInfo rhs) {
        int rawResult = rawCompare(lhs, rhs);
        return isAscending ? rawResult : rawResult * -1;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Casts both arguments, so any element that is not a CloudInfo throws ClassCastException.
        return compare((CloudInfo) o1, (CloudInfo) o2);
    }

    int rawCompare(CloudInfo a, CloudInfo b) {
        int c;

        // Folder grouping follows the saved preference, which is read on every comparison and is
        // off when unset.
        boolean isFolderFirst = PrefUtils.getBoolean(context, context.getString(R.string.pre_list_folder_first), false);

        // Take folder a and file b in descending order: true differs from isAscending false, so c
        // is 1, and compare negates it to -1, putting the folder first.
        if (isFolderFirst && (a.isFolder != b.isFolder)) {
            // Folders come first in both orders; compare negates this again when descending.
            c = (a.isFolder == isAscending) ? -1 : 1;
        } else {
            //check name first
            if (isNameFirst) {
                if ((c = comparePaths(a, b)) != 0)
                    return c;
                if ((c = compareDates(a, b)) != 0)
                    return c;
            } else {
                if ((c = compareDates(a, b)) != 0)
                    return c;
                if ((c = comparePaths(a, b)) != 0)
                    return c;

            }

            // The size difference is reduced to its sign. Sizes 10 and 4 give 6, hence 1; equal
            // sizes give 0.
            long s = a.size - b.size;
            c = (0L == s) ? 0 : ((s >= 0L) ? 1 : -1);
        }

        return c;
    }

}
