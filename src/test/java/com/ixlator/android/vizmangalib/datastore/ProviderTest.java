/*
 * Exercises IxlaTorMetadataProvider through a ContentResolver. It checks which URIs reach which
 * table, that inserting an existing id replaces the row, and which URI and operation pairs throw
 * IllegalArgumentException. It also checks that applyBatch undoes all of its steps when one fails,
 * and that batchUpdate writes several columns and notifies observers. rows reads id, title and
 * downloaded ordered by id, so results compare as ordered lists.
 */
package com.ixlator.android.vizmangalib.datastore;

import static com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider.authority;
import static com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider.mangaUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.ixlator.android.vizmangalib.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The provider's URI rules and batches. */
@RunWith(Device.Runner.class)
public class ProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Only id and title are set. downloaded then reads as 0, as the row strings show.
     */
    private static ContentValues manga(String id, String title) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        return values;
    }

    /** "id:title:downloaded" of each row the URI answers, by id. */
    private List<String> rows(Uri uri, String selection, String... args) {
        List<String> rows = new ArrayList<>();
        // Sorting by id makes the order fixed. getString also reads the numeric downloaded column
        // as text.
        try (Cursor c = resolver.query(uri, new String[]{"id", "title", "downloaded"}, selection, args, "id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void uriRulesPickTheTableReplaceOnConflictAndRejectOtherUris() {
        Uri first = resolver.insert(mangaUri, manga("1001", "A"));
        resolver.insert(mangaUri, manga("1002", "B"));
        // Inserting id 1001 again replaces the row rather than adding one, so two rows remain and
        // the title is now A2.
        Uri again = resolver.insert(mangaUri, manga("1001", "A2"));
        assertEquals(Arrays.asList("1001:A2:0", "1002:B:0"), rows(mangaUri, null));
        // manga/# filters by _id and is ANDed with the caller's selection; the replaced row is gone
        assertEquals(Arrays.asList("1001:A2:0"), rows(again, null));
        assertEquals(Arrays.asList(), rows(again, "title = ?", "B"));
        // The first row's _id is gone after the replace, so its URI matches nothing.
        assertEquals(Arrays.asList(), rows(first, null));

        // A path the provider does not know is refused for both query and insert.
        Uri unknown = Uri.parse("content://" + authority + "/volumes");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, manga("1", "x")));
        // bookmark/# cannot be queried, series cannot be updated, and manga/# cannot be deleted;
        // each throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.withAppendedPath(IxlaTorMetadataProvider.bookmarkUri, "1"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(IxlaTorMetadataProvider.seriesUri, manga("1", "x"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(again, null, null));
    }

    @Test
    public void batchIsAllOrNothingAndBatchUpdateWritesAndNotifies() throws Exception {
        resolver.insert(mangaUri, manga("1001", "A"));
        // The third step expects to update one row, but id 9999 matches none, so the batch fails
        // there.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(Arrays.asList(
                ContentProviderOperation.newDelete(mangaUri).build(),
                ContentProviderOperation.newInsert(mangaUri).withValues(manga("1002", "B")).build(),
                ContentProviderOperation.newUpdate(mangaUri).withValues(manga("9999", "C")).withSelection("id = ?", new String[]{"9999"}).withExpectedCount(1).build()));
        assertThrows(OperationApplicationException.class, () -> resolver.applyBatch(authority, ops));
        // The delete and insert that ran before the failing step are undone, leaving only 1001:A.
        assertEquals(Arrays.asList("1001:A:0"), rows(mangaUri, null));

        // The failing update is swapped for an insert of 1003. All three steps now succeed, and
        // the delete removes 1001.
        ops.remove(2);
        ops.add(ContentProviderOperation.newInsert(mangaUri).withValues(manga("1003", "C")).build());
        assertEquals(3, resolver.applyBatch(authority, ops).length);
        assertEquals(Arrays.asList("1002:B:0", "1003:C:0"), rows(mangaUri, null));

        final List<Uri> changed = new ArrayList<>();
        // The observer is registered with descendants true, so changes on mangaUri and on its
        // child URIs are recorded.
        resolver.registerContentObserver(mangaUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });
        // Column names and values are matched by position, so downloaded becomes 1 and title
        // becomes C2 for row 1003.
        IxlaTorMetadataProvider.batchUpdate(context, mangaUri, new String[]{"downloaded", "title"}, new String[]{"1", "C2"}, "id = ?", new String[]{"1003"});
        assertEquals(Arrays.asList("1002:B:0", "1003:C2:1"), rows(mangaUri, null));
        // The change notification arrives for mangaUri itself.
        assertTrue(changed.contains(mangaUri));
    }
}
