/*
 * Exercises the LevelDB binding end to end in a temporary folder. The first test opens a database
 * with creation allowed and writes keys. It reads values back by byte array and by Slice, walks
 * the keys in sorted order, seeks, applies a batch and deletes. It then destroys the database and
 * checks that it cannot be reopened without creation. The second test checks that open returns
 * null and creates nothing when the path lies under a regular file. Missing keys read back as
 * empty arrays, not null.
 */
package com.google.leveldb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LevelDBTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void putGetIterateBatchDeleteDestroy() throws Exception {
		String path = new File(folder.getRoot(), "db").getAbsolutePath();
		Options options = new Options();
		options.create_if_missing(true);
		DB db = DB.open(options, path);
		WriteOptions wo = new WriteOptions();
		ReadOptions ro = new ReadOptions();

		// Keys are written out of order so that the iteration below shows the database returning
		// them sorted.
		assertTrue(db.put(wo, b("b"), b("two")).ok());
		assertTrue(db.put(wo, b("a"), b("one")).ok());
		assertArrayEquals(b("one"), db.get(ro, b("a")));
		assertArrayEquals(b("two"), db.get(ro, new Slice(b("b"))));

		Iterator it = db.newIterator(ro);
		StringBuilder keys = new StringBuilder();
		for (it.SeekToFirst(); it.Valid(); it.Next()) {
			keys.append(it.key().toString()).append('=').append(it.value().toString()).append(' ');
		}
		// Seek lands on the first key at or after the target, here b itself.
		it.seek(b("b"));
		assertEquals("b", it.key().toString());
		it.deallocate();
		assertEquals("a=one b=two ", keys.toString());

		WriteBatch batch = new WriteBatch();
		batch.put(b("c"), b("three"));
		batch.delete(b("a"));
		assertTrue(db.Write(wo, batch).ok());
		assertEquals(0, db.get(ro, b("a")).length);
		assertArrayEquals(b("three"), db.get(ro, b("c")));

		assertTrue(db.delete(wo, b("c")).ok());
		assertEquals(0, db.get(ro, b("c")).length);
		assertEquals(0, db.get(ro, b("missing")).length);

		// The database is released before destroy, and the iterator was released before the
		// database.
		db.deallocate();
		assertTrue(DB.destroy(path, new Options()).ok());
		Options noCreate = new Options();
		noCreate.create_if_missing(false);
		assertNull(DB.open(noCreate, path));
	}

	@Test
	public void openOnAPathThatCannotBeOpenedGivesNull() throws Exception {
		File file = folder.newFile("plain-file");
		Options options = new Options();
		options.create_if_missing(true);
		// The path's parent is a plain file, so no database directory can be created there.
		assertNull(DB.open(options, new File(file, "db").getAbsolutePath()));
		assertFalse(new File(file, "db").exists());
	}
}
