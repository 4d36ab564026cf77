/*
 * Shows a multi-select checklist for the shared accident report, reusing the picker layout and
 * brand colours. onCreate takes the report from AppData, reads the headline extra and loads one
 * string array into SelectionAdapter. For the damage-type headline, each row flips one of three
 * count fields between 0 and 1. For any other headline, each row flips one license-class flag on
 * one of two LicenseClasses objects, picked by the ownLicense extra. Row state is read from and
 * written to the report object directly, rather than passed back through a result Intent.
 */
package galmenia.avd.com.galmenia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.Arrays;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Brand;
import galmenia.avd.com.galmenia.model.Option;
import galmenia.avd.com.galmenia.model.ServiceItem;

/**
 * Multi-select screen that reuses the picker layout. Taps write straight into the shared
 * AccidentReport, which is persisted when the screen pauses.
 */
public class SelectionActivity extends android.support.v7.app.AppCompatActivity {

    //Views
    private ListView listView;
    private TextView header;

    //Extras
    private int headline;

    //Picker options
    private String[] items = null;
    private Option[] accidents = null;
    private Brand[] brands = null;
    private ServiceItem[] serviceItems = null;
    private Integer[] years = null;

    /**
     * The report that every row binder reads and writes; it is set once in onCreate, before the
     * adapter is built.
     */
    private AccidentReport selections;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The report is also saved in onPause, so leaving this screen any other way keeps it too.
        AppData.getInstance().saveAccident(this);
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onPause() {
        // Saves before calling super, so edits made by taps on this screen are persisted on every
        // pause, including when another activity covers this one.
        AppData.getInstance().saveAccident(this);
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // Slide-left entry animation, paired with the slide-right exit on back and on pause.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        ((RelativeLayout) findViewById(R.id.picker)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // The status bar takes the same brand colour as the background; an invalid colour string
        // throws here, as it does in the line above.
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // Taken before the adapter exists, because getView reads this object as soon as the rows
        // are first drawn.
        selections = AppData.getInstance().getAccident();

        // Dark-foreground brands get black header text, and all others get white.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.pickerHeader)).setTextColor(Color.BLACK);
        } else {
            ((TextView) findViewById(R.id.pickerHeader)).setTextColor(Color.WHITE);
        }

        //ListView
        listView = (ListView) findViewById(R.id.listView_picker);
        // A tap on a string row sets RESULT_OK with the row text under picker_content and clears
        // items, but does not finish the screen. Clearing the activity's field does not empty the
        // list, because the adapter holds its own ArrayList copy.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultIntent;

                //Picker contains strings
                if (items != null) {
                    String select = items[position];
                    resultIntent = new Intent();
                    resultIntent.putExtra(SelectionActivity.this.getString(R.string.picker_content), select);

                    items = null;
                    SelectionActivity.this.setResult(RESULT_OK, resultIntent);
                }
            }
        });

        //TextView
        header = (TextView) findViewById(R.id.pickerHeader);

        if (AppConfig.getInstance().brand.darkForeground) {
            header.setTextColor(Color.BLACK);
        } else {
            header.setTextColor(Color.WHITE);
        }

        // The extras must hold the picker_headline int; a missing key reads as 0, and getString(0)
        // throws Resources.NotFoundException.
        headline = getIntent().getExtras().getInt(getString(R.string.picker_headline));
        header.setText(getString(getIntent().getExtras().getInt(getString(R.string.picker_headline))));

        Resources resources = getResources();

        // Only two headlines load rows; any other value leaves the list without an adapter.
        switch (headline) {
            case R.string.SELECTION_TITLE_DAMAGETYPE:
                items = resources.getStringArray(R.array.SELECTION_DAMAGETYPE);
                // Wrapped in a new ArrayList, so the adapter's list stays separate from the items
                // array that onItemClick clears.
                listView.setAdapter(new SelectionAdapter<String>(this, new ArrayList<String>(Arrays.asList(items))));
                break;

            case R.string.SELECTION_TITLE_LICENSE_CLASS:
                // The license list is bound by the flag cells, whose position order must match
                // this array: row 0 is am and row 16 is l.
                items = resources.getStringArray(R.array.PICKER_LICENSE_CLASSES);
                listView.setAdapter(new SelectionAdapter<String>(this, new ArrayList<String>(Arrays.asList(items))));
                break;

            default:
                break;
        }
    }

    /**
     * ArrayAdapter that inflates layout_selection_cell rows with a check icon and wires each row
     * to toggle one field of the report; the headline decides which binder runs.
     */
    private class SelectionAdapter<S> extends ArrayAdapter<String> {

        /**
         * The same list that was passed to super; getView reads the row text from it.
         */
        ArrayList<String> items = new ArrayList<>();
        Context context;

        /**
         * Uses layout_selection_cell as the row layout for the base adapter, while getView
         * inflates that same layout itself.
         */
        public SelectionAdapter(Context context, ArrayList<String> values) {
            super(context, R.layout.layout_selection_cell, values);
            this.context = context;
            this.items = values;
        }

        /**
         * Binds one license-class row: it picks the LicenseClasses object, shows the check for the
         * flag at this position and attaches a listener that flips it. Positions 0 to 16 map in
         * order to am, a1, a2, a, b, b96, be, c1, c1e, c, ce, d1, d1e, d, de, t and l. Rows past
         * 16 keep the icon's layout default, and taps on them change nothing.
         */
        private void bindFlagCell(final int position, View view, TextView textView, final ImageView ivCheck) {
            final AccidentReport.LicenseClasses target;

            // With ownLicense true the flags live in licenseInfoA; false or a missing key selects
            // licenseInfoB, since getBoolean falls back to false.
            if (getIntent().getExtras().getBoolean("ownLicense", false)) {
                target = selections.licenseInfoA;
            } else {
                target = selections.licenseInfoB;
            }

            // The check is VISIBLE when the flag is set and INVISIBLE otherwise; INVISIBLE keeps
            // the icon's space, so the row layout does not shift.
            if (position == 0) {
                if (target.am) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 1) {
                if (target.a1) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 2) {
                if (target.a2) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 3) {
                if (target.a) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 4) {
                if (target.b) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 5) {
                if (target.b96) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 6) {
                if (target.be) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 7) {
                if (target.c1) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 8) {
                if (target.c1e) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 9) {
                if (target.c) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 10) {
                if (target.ce) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 11) {
                if (target.d1) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 12) {
                if (target.d1e) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 13) {
                if (target.d) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 14) {
                if (target.de) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 15) {
                if (target.t) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            } else if (position == 16) {
                if (target.l) {
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    ivCheck.setVisibility(View.INVISIBLE);
                }
            }

            // The listener captures the final position, target and ivCheck, so each row's listener
            // edits only its own flag. Each branch writes the flag and the icon together: tapping
            // row 4 with b false sets b to true and shows the check, and a second tap reverses
            // both.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the tapped row index at debug level.
                    Logger.logDebug(SelectionActivity.class.getName(), "Clicked position " + position);
                    if (position == 0) {
                        if (target.am) {
                            target.am = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.am = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 1) {
                        if (target.a1) {
                            target.a1 = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.a1 = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 2) {
                        if (target.a2) {
                            target.a2 = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.a2 = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 3) {
                        if (target.a) {
                            target.a = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.a = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 4) {
                        if (target.b) {
                            target.b = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.b = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 5) {
                        if (target.b96) {
                            target.b96 = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.b96 = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 6) {
                        if (target.be) {
                            target.be = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.be = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 7) {
                        if (target.c1) {
                            target.c1 = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.c1 = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 8) {
                        if (target.c1e) {
                            target.c1e = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.c1e = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 9) {
                        if (target.c) {
                            target.c = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.c = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 10) {
                        if (target.ce) {
                            target.ce = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.ce = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 11) {
                        if (target.d1) {
                            target.d1 = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.d1 = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 12) {
                        if (target.d1e) {
                            target.d1e = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.d1e = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 13) {
                        if (target.d) {
                            target.d = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.d = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 14) {
                        if (target.de) {
                            target.de = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.de = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 15) {
                        if (target.t) {
                            target.t = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.t = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 16) {
                        if (target.l) {
                            target.l = false;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            target.l = true;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // Set on both the row and its text view, so a tap on either reaches the same toggle.
            view.setOnClickListener(clickListener);

            textView.setOnClickListener(clickListener);
        }

        /**
         * Binds one damage-type row to a count field of the report: row 0 is injuredCount, row 1
         * partyCount and row 2 witnessCount. Rows past 2 show the layout's default icon state, and
         * taps on them change nothing. Each count must be a non-null Integer here, because
         * intValue() is called on it.
         */
        private void bindToggleCell(final int position, View view, TextView textView, final ImageView ivCheck) {
            if (position == 0) {
                // The row is checked only when the count is exactly 1, so stored counts of 0 and 3
                // both show as unchecked.
                if (selections.injuredCount.intValue() != 1) {
                    ivCheck.setVisibility(View.INVISIBLE);
                } else {
                    ivCheck.setVisibility(View.VISIBLE);
                }
            } else if (position == 1) {
                if (selections.partyCount.intValue() != 1) {
                    ivCheck.setVisibility(View.INVISIBLE);
                } else {
                    ivCheck.setVisibility(View.VISIBLE);
                }
            } else if (position == 2) {
                if (selections.witnessCount.intValue() != 1) {
                    ivCheck.setVisibility(View.INVISIBLE);
                } else {
                    ivCheck.setVisibility(View.VISIBLE);
                }
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logDebug(SelectionActivity.class.getName(), "Clicked position " + position);

                    // A tap sets the count to 1 unless it is already 1, in which case it drops to
                    // 0. A stored count of 3 becomes 1 on the first tap and 0 on the second, so
                    // any earlier value other than 0 or 1 is lost.
                    if (position == 0) {
                        if (selections.injuredCount.intValue() == 1) {
                            selections.injuredCount = 0;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            selections.injuredCount = 1;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 1) {
                        if (selections.partyCount.intValue() == 1) {
                            selections.partyCount = 0;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            selections.partyCount = 1;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 2) {
                        if (selections.witnessCount.intValue() == 1) {
                            selections.witnessCount = 0;
                            ivCheck.setVisibility(View.INVISIBLE);
                        } else {
                            selections.witnessCount = 1;
                            ivCheck.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // Attached to both the row and its text view, as in the flag cells, so taps on the
            // text land here too.
            view.setOnClickListener(clickListener);

            textView.setOnClickListener(clickListener);
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so no recycled row keeps a
         * listener bound to an older position. Each row reads the current report state whenever it
         * is drawn.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.layout_selection_cell, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.textview_item);

            final ImageView ivCheck = (ImageView) rowView.findViewById(R.id.ivCheck);
            // The check icon is black on dark-text brands; otherwise it uses the brand colour
            // parsed from brand.backgroundColor.
            ivCheck.setColorFilter(AppConfig.getInstance().brand.darkForeground == true ? Color.BLACK : Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

            // The row text comes from the adapter's own list at this position.
            textView.setText(items.get(position));

            // SELECTION_TITLE_DAMAGETYPE uses the count toggles; every other headline, including
            // the license list, uses the flag cells.
            if (headline == R.string.SELECTION_TITLE_DAMAGETYPE) {
                bindToggleCell(position, rowView, textView, ivCheck);
            } else {
                bindFlagCell(position, rowView, textView, ivCheck);
            }

            return rowView;
        }
    }
}
