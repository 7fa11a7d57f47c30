package com.mivavan.cloudpager.cloud;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.model.LocalModel;
import com.mivavan.util.PrefUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The rules that order and group a folder's items: the four sorts, folders first, and the header grid's groups. */
public class CloudListOrderTest extends AppTestBase {

	private static CloudInfo item(String title, long time, long size, boolean folder) {
		CloudInfo info = new CloudInfo();
		info.title = title;
		info.uniqueId = title + time;
		info.modifiedTime = time;
		info.size = size;
		info.isFolder = folder;
		return info;
	}

	private List<String> sorted(int sort, CloudInfo... items) {
		List<CloudInfo> list = new ArrayList<>(Arrays.asList(items));
		Collections.sort(list, CloudComparator.newInstance(app, sort));
		List<String> result = new ArrayList<>();
		for (CloudInfo info : list) result.add(info.uniqueId);
		return result;
	}

	/** Name sorts ignore case and fall back to the date, then the size; date sorts fall back to the name. */
	@Test
	public void sortsBreakTiesInOrder() {
		CloudInfo a2 = item("a", 2, 0, false), bigA2 = item("A", 2, 9, false), a1 = item("A", 1, 0, false), b1 = item("b", 1, 0, false);
		assertEquals(Arrays.asList("A1", "a2", "A2", "b1"), sorted(0, b1, bigA2, a2, a1));
		assertEquals(Arrays.asList("b1", "A2", "a2", "A1"), sorted(1, b1, bigA2, a2, a1));
		assertEquals(Arrays.asList("A1", "b1", "a2", "A2"), sorted(2, b1, bigA2, a2, a1));
		assertEquals(Arrays.asList("A2", "a2", "b1", "A1"), sorted(3, b1, bigA2, a2, a1));
	}

	/** With "List folders first" on, folders lead in every sort, ascending and descending. */
	@Test
	public void foldersFirstInEverySort() {
		PrefUtils.setBoolean(app, app.getString(R.string.pre_list_folder_first), true);
		CloudInfo file = item("a", 1, 0, false), folder = item("z", 2, 0, true);
		for (int sort = 0; sort < 4; sort++) {
			assertEquals("sort " + sort, Arrays.asList("z2", "a1"), sorted(sort, file, folder));
		}
	}

	/** The header grid groups by first letter for name sorts and by month for date sorts. */
	@Test
	public void headerGridGroups() {
		List<CloudInfo> items = Arrays.asList(item("apple", 1000000000000L, 0, false), item("Avocado", 1000500000000L, 0, false),
				item("banana", 1003000000000L, 0, false));
		CloudStyleObject style = new CloudStyleObject();
		CloudFolderHeaderGridAdapter adapter = new CloudFolderHeaderGridAdapter(app, items, style, null, null);
		style.type = 0;
		assertEquals(Arrays.asList("A", "A", "B"), Arrays.asList(adapter.getHeaderId(0), adapter.getHeaderId(1), adapter.getHeaderId(2)));
		style.type = 3;
		assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
		assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
	}

	/** A folder without a preview child and a file that is neither image nor text show no endless spinner in any view style. */
	@Test
	public void rowsWithNothingToPreviewHideTheSpinner() {
		CloudInfo folder = item("docs", 1, 0, true), file = item("a.pdf", 1, 1, false);
		file.mimeType = "application/pdf";
		CloudModel model = new LocalModel((CloudPagerApp) app, null, app);
		Context screen = new ContextThemeWrapper(app, R.style.AppTheme);
		for (CloudInfo info : Arrays.asList(folder, file)) {
			List<CloudInfo> items = Collections.singletonList(info);
			CloudAdapter[] adapters = {new CloudFolderGridAdapter(screen, items, new CloudStyleObject(), null, model),
					new CloudFolderHeaderGridAdapter(screen, items, new CloudStyleObject(), null, model), new CloudFolderListAdapter(screen, items, null, model)};
			for (CloudAdapter adapter : adapters) {
				View row = adapter.getView(0, null, adapter instanceof CloudFolderListAdapter ? new ListView(screen) : new GridView(screen));
				assertEquals(adapter.getClass().getSimpleName() + " " + info.title, View.GONE, row.findViewById(R.id.pb_loading).getVisibility());
			}
		}
	}
}
