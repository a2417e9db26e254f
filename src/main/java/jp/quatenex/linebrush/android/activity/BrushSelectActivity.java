/*
 * Builds a two-page brush picker. onCreate sorts every brush index from Brushes.get onto page 0 or
 * page 1 by getBrushType, and adds one tab for each title. It then links the tabs and the
 * ViewPager both ways, so a tap on a tab moves the pager and a page change selects only that
 * page's tab. The pager adapter shows each page as a GridView over that page's indices and checks
 * the incoming brush when it lies on that page. A tap on a cell finishes the activity with that
 * cell's index. The pager opens on the incoming brush's page.
 */
package jp.quatenex.linebrush.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.drawing.Brush;
import jp.quatenex.linebrush.android.drawing.Brushes;

/**
 * Picks a brush from two pages, the stylish brushes and the photo brushes. The photo brushes can be
 * picked only when "hasBackground" is set. The picked index into Brushes.get comes back as
 * "brushId" with RESULT_OK; back returns nothing.
 */
public class BrushSelectActivity extends Activity {
	private static final int[] PAGE_TITLES = { R.string.stylish_brushes, R.string.photo_brushes };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brush_select);

		// Defaults to 0, the first brush, when the caller passes no brushId. The value indexes
		// brushes directly at the end of onCreate.
		final int selectedBrushId = getIntent().getIntExtra("brushId", 0);
		final boolean hasBackground = getIntent().getBooleanExtra("hasBackground", false);

		// page = brush type: 0 the stylish brushes, 1 the photo brushes
		final Brush[] brushes = Brushes.get(this);
		final List<List<Integer>> pages = new ArrayList<List<Integer>>();
		pages.add(new ArrayList<Integer>());
		pages.add(new ArrayList<Integer>());
		for (int i = 0; i < brushes.length; i++) {
			// getBrushType returns only 0 or 1, so every brush lands on one of the two lists and
			// keeps its global index. For example, a brush at index 30 with a nonzero coloringType
			// is stored on page 1 as 30.
			pages.get(brushes[i].getBrushType()).add(i);
		}

		final LayoutInflater inflater = LayoutInflater.from(this);
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		final ViewGroup tabs = (ViewGroup) findViewById(android.R.id.tabs);
		for (int i = 0; i < PAGE_TITLES.length; i++) {
			// Copied into a final local so that each click listener keeps its own page number.
			final int page = i;
			final TextView tab = (TextView) inflater.inflate(R.layout.brush_select_tab_indicator, tabs, false);
			tab.setText(PAGE_TITLES[page]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			tabs.addView(tab);
		}

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabs.getChildCount(); i++) {
					// Keeps exactly the tab at the new position selected. This relies on the tabs
					// container holding the tabs in page order, as the loop above adds them.
					tabs.getChildAt(i).setSelected(i == position);
				}
			}
		});

		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page's root view as the key object, so an identity
				// check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final List<Integer> ids = pages.get(position);
				final View page = inflater.inflate(R.layout.fragment_brush_select, container, false);
				final GridView grid = (GridView) page.findViewById(R.id.brushGridView);
				grid.setAdapter(new ArrayAdapter<Integer>(BrushSelectActivity.this, R.layout.brush_gridview_item, ids) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						final TextView v = (TextView) super.getView(position, convertView, parent);
						// The adapter's items are global brush indices, so getItem maps a grid
						// position back into the shared brushes array.
						final Brush brush = brushes[getItem(position)];
						v.setText(brush.nameId);
						v.setCompoundDrawablesWithIntrinsicBounds(0, brush.iconId, 0, 0);
						return v;
					}
				});
				// The lookup autoboxes the id and compares with equals. On the page without the
				// incoming brush it yields -1, and that grid stays unchecked.
				final int selected = ids.indexOf(selectedBrushId);
				if (selected >= 0) grid.setItemChecked(selected, true);
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Returns the global brush index, not the grid position, so the caller can
						// look it up in Brushes.get directly.
						setResult(RESULT_OK, new Intent().putExtra("brushId", ids.get(position)));
						finish();
					}
				});
				// The blocker takes every tap on the photo brushes while there is no background.
				if (position == 1 && !hasBackground) {
					page.findViewById(R.id.disableBlocker).setVisibility(View.VISIBLE);
				}
				// The adapter adds the page to the container itself, and destroyItem removes the
				// same view.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Opens on the incoming brush's page and marks its tab directly, rather than relying on
		// the page-change listener for the starting page.
		final int page = brushes[selectedBrushId].getBrushType();
		pager.setCurrentItem(page);
		tabs.getChildAt(page).setSelected(true);
	}
}
