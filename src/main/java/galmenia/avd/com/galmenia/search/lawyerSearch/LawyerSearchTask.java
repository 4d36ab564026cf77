package galmenia.avd.com.galmenia.search.lawyerSearch;

import android.content.Context;

/**
 * Only keeps the given context; constructing it starts no work.
 */
public class LawyerSearchTask
{
    // region:     Member

    // region:     Common

    private Context context                       = null;

    // end region

    // end region

    // region:     Constructor

    public LawyerSearchTask(Context context)
    {
        this.context = context;
    }

    // end region
}
