package com.mivavan.cloudpager.cloud;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.R;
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
}
