/*
 * A ListView that, whenever an adapter is set, makes its own height large enough to show every row
 * without scrolling.
 */
package galmenia.avd.com.galmenia.notfallhilfe.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomListView extends ListView {
	   public CustomListView(Context context) {
	      super(context);
	   }

	   public CustomListView(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   }

	   public CustomListView(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	   }

	   @Override
	   public void setAdapter(ListAdapter adapter) {
	      super.setAdapter(adapter);
	      int count = adapter.getCount();
	      int totalHeight = 0;
	      // Each row is built and measured with no size limit. The sum of the row heights, plus
	      // the vertical padding and one divider per row, becomes the layout height. For example,
	      // three rows of 50px, 8px padding on each side and a 2px divider give 150 + 16 + 6 =
	      // 172.
	      for (int i = 0; i < count; i++) {
	         View listItem = adapter.getView(i, null, this);
	         listItem.measure(0, 0);
	         totalHeight += listItem.getMeasuredHeight();
	      }

	      ViewGroup.LayoutParams params = getLayoutParams();
	      totalHeight += getPaddingBottom() + getPaddingTop();
	      totalHeight += getDividerHeight() > 0 ? adapter.getCount() * getDividerHeight() : 0;
	      params.height = totalHeight;
	   }	
	}
