/*
 * Wraps one row of the publication table, held in DBDataItem's key/value data, and turns its
 * manifest into navigable lists. When the row is marked downloaded, it reads manifest.json from
 * the publication's directory and flattens its "struct" tree into flat lists of sections, pages
 * and articles. setStructure runs three passes in a fixed order: pages, then articles built from
 * those pages, then sections. The order matters because readSections strips each section's
 * "children" and looks up first pages in the pages list that already exists. Static helpers
 * resolve content URLs to a local file or the online base URL, read JSON locally or remotely, and
 * run filtered reads, updates and deletes on the publication table. Removals are followed by a
 * "publication-deleted" broadcast.
 */
package net.zalsarix.app.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.zalsarix.app.App;
import net.zalsarix.app.db.SourcePublication;
import net.zalsarix.app.db.common.DBDataItem;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.HTime;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

import org.json.JSONObject;

/**
 * Parcelable so the model can travel in bundles, but only the id and the data map are parceled.
 * createFromParcel assigns the data after the constructor has run, so the constructor's downloaded
 * check never sees it. The structure lists stay null until readStructureFromDisk or setStructure
 * is called.
 */
public class PublicationModel extends DBDataItem implements Parcelable {
    private static final String TAG = "PublicationModel";
    /**
     * Publications live under <filesDir>/publication/<publication_id>, one subdirectory per id.
     */
    public static final String PUBLICATIONS_DIR_NAME = "publication";

    /**
     * Section maps taken from the manifest; readSections removes their "children" and adds
     * "firstPageId". Null entries are kept, so positions match sectionIndex.
     */
    private List<Map<String,Object>> sections;
    /**
     * Pages of all sections in manifest order; these are the manifest's own map objects, stamped
     * in place with index, title and level keys.
     */
    private List<Map<String,Object>> pages;
    /**
     * Articles of all pages in page order, stamped in place like the pages.
     */
    private List<Map<String,Object>> articles;
    /**
     * Raw "struct" list from the manifest; setStructure rebuilds the other three lists from it.
     */
    private List<Map<String,Object>> structure;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the id first, then the map; createFromParcel reads them back in the same order.
        out.writeInt(this.getId());
        out.writeMap(this.data);
    }

    // Parcelable creator object
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<PublicationModel> CREATOR = new Parcelable.Creator<PublicationModel>() {
        @Override
        public PublicationModel createFromParcel(Parcel in) {
            PublicationModel item = new PublicationModel((Long)null);
            item.setId(in.readInt());
            // Replaces whatever data the constructor produced with the parceled map.
            item.data = in.readHashMap(Object.class.getClassLoader());
            return item;
        }

        @Override
        public PublicationModel[] newArray(int size) {
            return new PublicationModel[size];
        }
    };

    public PublicationModel(Long publicationId) {
        this(null, publicationId);
    }

    public PublicationModel(DBDataItem dbItem) {
        this(dbItem, null);
    }

    /**
     * A non-null publicationId overrides the row's publication_id. If "downloaded" is 1, the
     * manifest is read from disk right here, so this constructor can do file I/O.
     */
    public PublicationModel(DBDataItem dbItem, Long publicationId) {
        super(dbItem);

        if (publicationId != null) {
            this.set("publication_id", publicationId);
        }

        Integer downloaded = (Integer) this.get("downloaded");
        if (downloaded != null && downloaded == 1) {
            this.readStructureFromDisk();
        }
    }

    public File getPublicationDir() {
        return getPublicationDir(getPublicationId());
    }

    /**
     * Concatenation turns a null id into the directory name "null"; id 42 gives
     * <filesDir>/publication/42.
     */
    public static File getPublicationDir(Long publicationId) {
        return getPublicationDir(publicationId + "");
    }

    public static File getPublicationDir(String publicationId) {
        File publicationsDir = new File(App.getAppContext().getFilesDir(), PUBLICATIONS_DIR_NAME);
        return new File(publicationsDir, publicationId);
    }

    public Long getPublicationId() {
        return (Long) this.get("publication_id");
    }

    public Long getRevisionId() {
        return (Long) this.get("revision_id");
    }

    public String getVariant() {
        return (String) this.get("variant");
    }

    /**
     * Forces the online URL only when "downloaded" is exactly Integer 0; a missing or null value
     * still tries the local file first.
     */
    public String getUrlForId(String id) {
        boolean forceOnline = Objects.equals(this.get("downloaded"), 0);

        return getUrlForId(forceOnline, this.getPublicationId(), (String)this.get("uri"), id);
    }

    /**
     * If the string does not parse as a long, the id falls back to 0, so the local lookup goes to
     * publication/0.
     */
    public static String getUrlForId(boolean onlyOnline, String publicationIdString, String uri, String id) {
        long publicationId = 0;
        try {
            publicationId = Long.parseLong(publicationIdString);
        } catch (Exception e) {
            Log.e(TAG, "getUrlForId: " + id + ", parse long exception: " + e);
        }
        return getUrlForId(onlyOnline, publicationId, uri, id);
    }

    public static String getUrlForId(boolean onlyOnline, Long publicationId, String uri, String id) {
        String urlOnline = App.getBaseUrl() + uri + "/" + id;

        if (!onlyOnline) {
            File dir = getPublicationDir(publicationId);
            if (dir.isDirectory()) {
                File file = new File(dir, id);
                if (file.isFile()) {
                    return "file://" + file.getAbsolutePath();
                } else {
                    Log.e(TAG, "getUrlForId: " + id + ", file not found on disk: " + file.getAbsolutePath() + ", using online url");
                }
            }
        } else {
            Log.v(TAG, "getUrlForId: " + id + ", force online");
        }

        return urlOnline;
    }

    public List<Map<String, Object>> getSections() {
        return this.sections;
    }

    /**
     * Returns null before any structure is set and for any position outside 0..size-1. It also
     * returns null where the section itself is null.
     */
    public Map<String, Object> getSection(int position) {
        if (this.sections == null || position < 0 || position > this.sections.size() - 1) {
            return null;
        }
        return this.sections.get(position);
    }

    public List<Map<String, Object>> getPages() {
        return this.pages;
    }

    public List<Map<String, Object>> getArticles() {
        return this.articles;
    }

    /**
     * Returns the first page stamped with this sectionIndex. Because pages keep manifest order,
     * that is the section's first page, and null when the section had none.
     */
    private Map<String, Object> getSectionFirstPage(int index) {
        if (this.pages != null) {
            for (Map<String, Object> page : this.pages) {
                if (page == null || !page.containsKey("sectionIndex") || index != ((Integer) page.get("sectionIndex")).intValue()) {
                    continue;
                }
                return page;
            }

        }
        return null;
    }

    /**
     * Pages are searched before articles, so if a page and an article share an id, the page is
     * returned. Ids are compared with String.equals, so non-String ids never match.
     */
    public Map<String, Object> findItemInStructureById(String id) {
        if (id == null) {
            Log.e(TAG, "findItemInStructureById, id is null");
            return null;

        }
        if (this.pages != null) {
            for (Map<String, Object> page : this.pages) {
                if (page == null || !page.containsKey("id") || !id.equals( page.get("id"))) {
                    continue;
                }
                return page;
            }
        }
        if (this.articles != null) {
            for (Map<String, Object> article : this.articles) {
                if (article == null || !article.containsKey("id") || !id.equals(article.get("id"))) {
                    continue;
                }
                return article;
            }
        }

        return null;
    }

    @SuppressWarnings("unused")
    public void setCheckedTime(long checkedTimestamp) {
        this.set("checked", checkedTimestamp);
    }

    @SuppressWarnings("unused")
    public String getUpdatedTime() {
        // "updated" holds epoch milliseconds and is formatted in the app locale; "-" when absent.
        Long newsUpdatedMS = (Long) this.get("updated");
        if (newsUpdatedMS != null) {
            return HTime.ms2mediumDateTime(newsUpdatedMS, App.getLocale());
        } else {
            return "-";
        }
    }

    @SuppressWarnings("unused")
    public String getDate() {
        // "ymd" is an integer date converted to milliseconds before formatting; "-" when absent.
        Integer ymd = (Integer) this.get("ymd");
        if (ymd != null) {
            return HTime.ms2DateText(HTime.ymd2ms(ymd), App.getLocale());
        } else {
            return "-";
        }
    }

    /**
     * Keep this call order: articles need the stamped pages, and readSections deletes the
     * "children" lists the first two passes read.
     */
    public void  setStructure(List<Map<String, Object>> structure) {
        this.structure = structure;
        this.readPagesOfSections();
        this.readArticlesOfPages();
        this.readSections();
    }

    /**
     * pageIndex counts across all sections, while sectionIndex is the position in structure.
     * Example: section 0 with 2 pages and section 1 with 3 pages give pageIndex 0..4 and
     * sectionIndex 0,0,1,1,1. Null sections and null pages are skipped; null sections leave gaps
     * in sectionIndex.
     */
    private void readPagesOfSections() {
        this.pages = null;
        if (this.structure == null) {
            Log.e(TAG, "readPagesOfSections, structure is null");
            return;
        }
        this.pages = new ArrayList<>();
        String sectionTitle;
        int pageIndex = 0;
        for (int sectionIndex = 0; sectionIndex < this.structure.size(); sectionIndex++) {
            Map<String, Object> section = this.structure.get(sectionIndex);
            if (section == null) {
                continue;
            }

            sectionTitle = section.containsKey("title")  ? (String)section.get("title") : null;

            if (!section.containsKey("children")) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String,Object>> pages = (List<Map<String,Object>>) section.get("children");
            if (pages != null) {
                for(Map<String,Object> page : pages) {
                    if (page != null) {
                        // Mutates the manifest's map, so the same object is reachable from
                        // structure, pages and later articles.
                        page.put("pageIndex", pageIndex);
                        page.put("sectionIndex", sectionIndex);
                        page.put("sectionTitle", sectionTitle);
                        page.put("level", "page");
                        this.pages.add(page);
                        pageIndex++;
                    }
                }
            }
        }
    }

    /**
     * If pages is null this returns early without resetting articles, so the previous article list
     * stays in place.
     */
    private void readArticlesOfPages() {
        if (this.pages == null) {
            Log.e(TAG, "readArticlesOfPages, pages is null");
            return;
        }

        this.articles = new ArrayList<>();
        String pageTitle;
        int articleIndex = 0;
        for(int pageIndex = 0; pageIndex < this.pages.size(); pageIndex++) {
            Map<String, Object> page = this.pages.get(pageIndex);
            if (page == null) {
                continue;
            }

            pageTitle = page.containsKey("title") ? (String)page.get("title") : null;

            if (!page.containsKey("children")) {
                continue;
            }
            // A "children" value that is not a List is logged and the page contributes no
            // articles.
            if (!(page.get("children") instanceof List)) {
                Log.e(TAG, "readArticlesOfPages, children are not ARRAY! in page: " + page);
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String,Object>> articles = (List<Map<String,Object>>) page.get("children");
            if (articles != null) {
                for (Map<String,Object> article : articles) {
                    if (article != null) {
                        // articleIndex runs over all pages. pageIndex is the position in the flat
                        // pages list. The section fields are copied from the values
                        // readPagesOfSections stamped on the page.
                        article.put("articleIndex", articleIndex);
                        article.put("pageIndex", pageIndex);
                        article.put("pageTitle", pageTitle);
                        article.put("sectionIndex", page.get("sectionIndex"));
                        article.put("sectionTitle", page.get("sectionTitle"));
                        article.put("level", "article");
                        this.articles.add(article);
                        articleIndex++;
                    }
                }
            }
        }

    }

    /**
     * Null sections are still appended, so the sections index stays equal to sectionIndex.
     */
    private void readSections() {
        if (this.structure == null) {
            Log.e(TAG, "readSections, structure is null");
            return;
        }
        this.sections = new ArrayList<>();
        for(int sectionIndex = 0; sectionIndex < this.structure.size(); sectionIndex++) {
            Map<String, Object> section = this.structure.get(sectionIndex);
            if (section != null) {
                // remove children from section
                section.remove("children");
                // add first page id to section
                Map<String, Object> page = this.getSectionFirstPage(sectionIndex);
                // firstPageId is null when the section has no page or its first page has no "id".
                Object firstPageId = page != null && page.containsKey("id") ? page.get("id"): null;
                section.put("firstPageId", firstPageId);
            }
            this.sections.add(section);
        }
    }

    /**
     * Returns false and leaves the current lists untouched when the manifest is missing or
     * unparsable, or when "struct" is not a List.
     */
    public boolean readStructureFromDisk() {
        Log.v(TAG, "readStructureFromDisk");

        Map<String, Object> manifest = readJsonLocal("manifest.json", this);

        if (manifest == null) {
            Log.e(TAG, "readStructureFromDisk, manifest is null");
            return false;
        }

        Object struct = manifest.get("struct");

        if (!(struct instanceof List)) {
            Log.e(TAG, "readStructureFromDisk, struct is not List");
            return false;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> structure = (List<Map<String, Object>>) struct;
        this.setStructure(structure);
        return true;
    }

    /**
     * The local copy is tried only when "downloaded" equals Integer 1. Any local failure falls
     * through to the network, and null comes back only if both fail.
     */
    public static Map<String, Object> readJsonLocalOrOnline(String filename, PublicationModel publicationModel) {
        if (publicationModel == null) {
            Log.e(TAG, "readJsonLocalOrOnline, publicationModel is null");
            return null;
        }
        Map<String, Object> map = null;
        if (Objects.equals(publicationModel.get("downloaded"), 1)) {
            map = readJsonLocal(filename, publicationModel);
        }
        if (map == null) {
            map = readJsonOnline(filename, publicationModel);
        }
        return map;
    }

    /**
     * Returns null for a missing directory, a missing file or a non-object JSON root; the log says
     * "manifest" whatever filename is asked for.
     */
    private static Map<String, Object> readJsonLocal(String filename, PublicationModel publicationModel) {
        if (publicationModel == null) {
            Log.e(TAG, "readJsonLocal, publicationModel is null");
            return null;
        }
        File dir = publicationModel.getPublicationDir();
        if (!dir.isDirectory()) {
            Log.e(TAG, "readJsonLocal, missing publicationDir: " + dir);
            return null;
        }
        File file = new File(dir, filename);
        if (!file.isFile()) {
            Log.e(TAG, "readJsonLocal, missing manifest file: " + file);
            return null;
        }

        Object map = HJSON.loadJSONFromFile(file);
        if (!(map instanceof Map)) {
            Log.e(TAG, "readJsonLocal, result is not Map");
            return null;
        }
        //noinspection unchecked
        return (Map<String, Object>)map;
    }

    /**
     * Builds the URL with onlyOnline true, so a local copy is never used here. A root that is not
     * a JSON object makes the JSONObject constructor throw, which is caught and gives null.
     */
    private static Map<String, Object> readJsonOnline(String filename, PublicationModel publicationModel) {
        if (publicationModel == null) {
            Log.e(TAG, "readJsonOnline, publicationModel is null");
            return null;
        }
        // load from remote
        String json_string = HFileSystem.getStringFromUrl(getUrlForId(true, publicationModel.getPublicationId(), (String) publicationModel.get("uri"), filename));
        if (json_string == null) {
            Log.e(TAG, "readJsonOnline, body string is null");
            return null;
        }
        Object manifest;
        try {
            manifest = HJSON.fromJson(new JSONObject(json_string));
        } catch (Exception e) {
            Log.e(TAG, "readJsonOnline, parse exception: " + e);
            return null;
        }
        if (!(manifest instanceof Map)) {
            Log.e(TAG, "readJsonOnline, result is not Map");
            return null;
        }
        //noinspection unchecked
        return (Map)manifest;
    }

    /**
     * Id 0 is the sentinel that makes dbGetPublication pick among downloaded rows.
     */
    public static PublicationModel dbGetLatest() {
        Log.v(TAG, "dbGetLatest");
        return dbGetPublication(0L);
    }

    /**
     * Id 0 selects any downloaded row; any other id selects that publication whether downloaded or
     * not. The sort puts latest-flagged rows first, then the newest ymd, then the highest local
     * _id. So two unflagged rows with equal ymd resolve to the later insert.
     */
    public static PublicationModel dbGetPublication(Long publicationId) {
        Log.v(TAG, "dbGetPublication: " + publicationId);
        String filter = "";
        if (publicationId == 0) {
            filter += "downloaded='1'";
        } else {
            filter += "publication_id='" + publicationId + "'";
        }
        String orderBy = "latest DESC, ymd DESC";
        orderBy += ", _id DESC"; // latest by local db id
        SourcePublication dbPublication = new SourcePublication();
        DBDataItem item = dbPublication.readOne(filter, null, null, null, orderBy);
        return item != null ? new PublicationModel(item) : null;
    }

    /**
     * Returns true when the caller marks it as checked and auto-archive is on. Otherwise it
     * returns true if an earlier downloaded row of the same publication is archived.
     */
    public static boolean shouldBePublicationArchived(boolean checked, Long publicationId) {
        // if settings is set to archive
        if (checked && HSettings.getBoolean(App.PREF_KEY_AUTO_ARCHIVE, false)) {
            Log.v(TAG, "shouldBePublicationArchived: " + publicationId + ", SHOULD BE, because of settings auto archive");
            return true;
        }
        String filter = "";
        // check if a former magazine with the same publication id is archived
        filter += "publication_id='" + publicationId + "'";
        filter += " AND downloaded='1'";
        filter += " AND archived='1'";
        SourcePublication dbPublication = new SourcePublication();
        DBDataItem dataItem = dbPublication.readOne(filter, null, null, null, "_id DESC");
        if (dataItem != null) {
            Log.v(TAG, "shouldBePublicationArchived: " + publicationId + ", SHOULD BE, because previous of this publication was archived");
            return true;
        }
        Log.v(TAG, "shouldBePublicationArchived: " + publicationId + ", SHOULD NOT, because settings auto archive is NOT SET and no previous archive");
        return false;
    }

    // make sure only one publication is number one
    public static long dbCorrectLatest() {
        // Takes the row dbGetLatest picks and clears latest on every row with another revision_id.
        // It then sets latest=1 on that row if needed. Returns its revision id, or 0 when no row
        // is downloaded.
        PublicationModel latest = PublicationModel.dbGetLatest();
        long latestRevisionId = 0;
        if (latest != null) {
            latestRevisionId = latest.getRevisionId();
            SourcePublication dbPublication = new SourcePublication();
            dbPublication.query(
                    "UPDATE publication SET latest='0'"
                            + " WHERE revision_id!='" + latest.getRevisionId() + "'"
            );
            if (!Objects.equals(latest.get("latest"), Integer.valueOf(1))) {
                latest.set("latest", 1);
                dbPublication.update(latest);
            }
        }

        return latestRevisionId;
    }

    /**
     * Clears the latest flag on every row.
     */
    public static void dbUnmarkLatestAll() {
        SourcePublication dbPublication = new SourcePublication();
        dbPublication.query("UPDATE publication SET latest='0'");
    }

    /**
     * Deletes the rows, then runs dbCorrectLatest so the flag moves to the best remaining
     * downloaded row. It then deletes each directory and broadcasts the ids; ["3","5"] gives
     * publication_id IN('3','5').
     */
    public static void removePublications(final List<String> publicationIds) {
        Log.v(TAG, "removePublications: " + publicationIds);
        if (publicationIds == null || publicationIds.size() < 1) {
            return;
        }
        String where = "publication_id IN('" + TextUtils.join("','", publicationIds)  + "')";
        SourcePublication dbPublication = new SourcePublication();
        dbPublication.query("DELETE FROM publication WHERE " + where);
        dbCorrectLatest();
        for (String publicationId : publicationIds) {
            File dir = PublicationModel.getPublicationDir(publicationId);
            HFileSystem.deleteDirContent(dir.getAbsolutePath());
            dir.delete();
        }
        NinaRequest ninaRequest = new NinaRequest(TAG);
        ninaRequest.setAction("publication-deleted");
        ninaRequest.addParam("ids", publicationIds);
        ninaRequest.sendBroadcast();
    }

    /**
     * Empties the table and the contents of the publication directory (the directory itself
     * stays), then broadcasts without ids.
     */
    public static void removeAllPublications() {
        Log.v(TAG, "removeAllPublications");
        SourcePublication dbPublication = new SourcePublication();
        dbPublication.truncate();
        HFileSystem.deleteDirContent(new File(App.getAppContext().getFilesDir(), PUBLICATIONS_DIR_NAME).getAbsolutePath());
        NinaRequest ninaRequest = new NinaRequest(TAG);
        ninaRequest.setAction("publication-deleted");
        ninaRequest.sendBroadcast();
    }

    // keep archived publications and the latest one, remove all others
    public static void cleanOutdatedLatestPublications() {
        // Uses latest's local _id when one exists, otherwise the latest flag, to spare the current
        // edition.
        Log.v(TAG, "cleanOutdatedLatestPublications");
        PublicationModel latest = PublicationModel.dbGetLatest();
        String filter = "";
        if (latest != null) {
            filter += "archived!='1'"; // not archived
            filter += " AND _id!='" + latest.getId() + "'"; // is not latest id
        } else {
            filter += "archived!='1'"; // not archived
            filter += " AND latest!='1'"; // is not the latest ID
        }
        // removePublications deletes every row and the directory of an id, so an id that a kept
        // row (one the filter does not select) shares is left out.
        filter += " AND publication_id NOT IN(SELECT publication_id FROM publication"
                + " WHERE _id NOT IN(SELECT _id FROM publication WHERE " + filter + "))";
        // Example: kept latest row _id 9 has publication_id 4, so a non-archived row _id 7 with
        // publication_id 4 is not selected.
        SourcePublication dbPublication = new SourcePublication();
        List<DBDataItem> deletePublications = dbPublication.read(filter, null, null, null, null, null);
        if (deletePublications == null || deletePublications.size() == 0) {
            return;
        }
        List<String> publicationIds = new ArrayList<>();
        for (DBDataItem item : deletePublications) {
            // Deletion goes by publication_id; no kept row shares the ids listed here.
            publicationIds.add(item.get("publication_id")+"");
        }
        removePublications(publicationIds);
    }

    /**
     * Called on the main thread with the list built by getArchiveList.
     */
    public interface OnArchiveList {
        void onArchiveListReceived(List<Map<String, Object>> archive);
    }

    /**
     * Runs the query on AsyncTask's shared executor. Each downloaded row that is archived or
     * latest is copied into a fresh map with display day/date strings. Rows come latest first,
     * then newest first.
     */
    public static void getArchiveList(final OnArchiveList callback) {
        Log.v(TAG, "getArchiveList");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<Map<String, Object>> archiveList = new ArrayList<>();
                SourcePublication dbPublication = new SourcePublication();
                String filter = "(archived='1' OR latest='1') AND downloaded='1'";
                String orderBy = "latest DESC, ymd DESC, _id DESC"; // latest by local db id
                List<DBDataItem> dbPublications = dbPublication.read(filter, null, null, null, orderBy, null);
                if (dbPublications != null) {
                    Map<String, Object> map;
                    for(DBDataItem dbPublicationItem : dbPublications) {
                        map = new HashMap<>();
                        map.put("publication_id", dbPublicationItem.get("publication_id"));
                        map.put("revision_id", dbPublicationItem.get("revision_id"));
                        map.put("ymd", dbPublicationItem.get("ymd"));
                        map.put("uri", dbPublicationItem.get("uri"));
                        long ms = HTime.ymd2ms((Integer)dbPublicationItem.get("ymd"));
                        map.put("day_hr", HTime.ms2Day(ms, App.getLocale()));
                        map.put("ymd_hr", HTime.ms2DateText(ms, App.getLocale()));
                        File dir = PublicationModel.getPublicationDir((Long)dbPublicationItem.get("publication_id"));
                        map.put("img", "file://" + dir.getAbsolutePath() + "/" + dbPublicationItem.get("img"));
                        map.put("latest", dbPublicationItem.get("latest"));
                        map.put("variant", dbPublicationItem.get("variant"));
                        archiveList.add(map);

                    }
                }
                if (callback != null) {
                    // Posts to the main looper so the callback can touch views; with a null
                    // callback the query still runs and the result is dropped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onArchiveListReceived(archiveList);
                        }
                    });
                }
            }
        });
    }
}
