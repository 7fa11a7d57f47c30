package com.mivavan.cloudpager.model;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CONFIG;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The rules the item actions and imports rest on in the shared model code. */
public class CloudModelTest extends AppTestBase {

	/** Export walks into sub-folders of the store, not into the folder it is writing. */
	@Test
	public void exportAllWritesSubFolderContents() throws Exception {
		LocalModel model = new LocalModel((CloudPagerApp) app, "0123456789abcdef".getBytes(), app);
		CloudInfo box = model.newEmptyFile(model.getRootId(app), "box", true, false, null);
		CloudInfo doc = model.newEmptyFile(box.uniqueId, "c.doc", false, false, null);
		model.update("c.doc", box.uniqueId, doc.uniqueId, "inner text".getBytes());
		model.exportAll();
		File export = CONFIG.EXPORT.getExportRoot(app).listFiles()[0];
		assertEquals("inner text", new String(Files.readAllBytes(new File(export, "box/c.doc").toPath())));
	}
}
