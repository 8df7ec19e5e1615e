/*
 * Edits the images attached to one parent, which is an event line or a lot stock line depending on
 * the constructor flag. It uses two linked data sets: imageTable over IMAGE and linkTable over the
 * matching link table. The constructor builds and loads linkTable before imageTable, because
 * loading images and the image callbacks locate, append and post on linkTable. The image callbacks
 * drive the link rows. A new image appends a link row, and posting the image posts that link.
 * Deleting an image removes its link and its local file, cancelling reverts the pending link, and
 * scrolling repositions the link on the current image.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;

import repository.BaseRepository;
import data.AppConfig;
import exceptions.ValidationException;
import listeners.DbTableCallback;
import listeners.FieldListener;
import app.util.AppUtils;
import app.util.FileUtils;
import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import dataset.Record;
import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;

/**
 * Images attached to an event line or to a lot stock, together with the
 * table linking them to their parent.
 */
public class ImageLinkEditor extends BaseRepository {

    // ============ Properties ============
    public ClientDataSet imageTable;
    /**
     * Rows of LIGEVTILINK or LOTSTOCKILINK for parentId; kept positioned on the row that links the
     * current image.
     */
    public ClientDataSet linkTable;
    /**
     * Set to true after an image post or delete goes through the callbacks; nothing in this class
     * sets it back to false.
     */
    public boolean dirty = false;
    /**
     * Tablet name read from the default shared preferences in the constructor; it becomes the
     * second part of every generated image designation.
     */
    public String tabletSetting = "";
    private Resources resources;

    /**
     * True selects LOTSTOCKILINK and its SIL columns, false selects LIGEVTILINK and its LIL
     * columns, in every query and callback below.
     */
    private boolean lotStockMode;
    /**
     * Path of an image to show first; loadImages moves the IMAGE row with this IMAPATH to position
     * 0 when it is non-empty.
     */
    private String imagePath;
    private String designationPrefix;
    /**
     * Directory for new image files, ending in a slash, so IMAPATH can be built as exportDir +
     * designation + imageExtension.
     */
    private String exportDir;
    /**
     * Id of the event line or lot stock that every query filters on and that new link rows point
     * to.
     */
    private int parentId;

    public final String imageExtension = ".jpg";

    public ImageLinkEditor(Context context, int parentId, boolean lotStockMode, String imagePath, String designationPrefix) {
        super(context);
        resources = this.context.getResources();
        this.lotStockMode = lotStockMode;
        this.imagePath = imagePath;
        this.designationPrefix = designationPrefix;
        exportDir = this.context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_IMAGE)).getPath() + "/";
        this.parentId = parentId;

        // Tablet name used to build default image file names
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        Resources r = context.getResources();
        tabletSetting = sharedPref.getString(r.getString(R.string.pref_Tablet_Key), r.getString(R.string.pref_Tablet_DefaultValue));

        // The link table is built before the image table because initImageTable's callbacks and
        // loadImages both reach into linkTable.
        if (lotStockMode) {
            initLotStockLinkTable();
            loadLotStockLinks();
        } else {
            initEventLinkTable();
            loadEventLinks();
        }
        initImageTable();
        loadImages();
    }

    /**
     * Opens linkTable on all links of the parent event so that locate calls can find the link for
     * any of its images.
     */
    private void loadEventLinks() {
        // Load the images attached to the parent event
        Cursor c = getDatabase().query("LIGEVTILINK", null,
                "LILIDLIGEVENEMENT = " + parentId, null, null, null, null);

        linkTable.openCursor(c);
    }

    /**
     * Lot stock counterpart of loadEventLinks, filtering LOTSTOCKILINK on SILIDLOTSTOCK.
     */
    private void loadLotStockLinks() {
        // Load the images attached to the parent lot stock line
        Cursor c = getDatabase().query("LOTSTOCKILINK", null,
                "SILIDLOTSTOCK = " + parentId, null, null, null, null);

        linkTable.openCursor(c);
    }

    /**
     * Reads the parent's images joined to their link rows, ordered by link id. The empty
     * CRITERIA_DES column gives the calculated field a value until onRowLoaded fills in the
     * designation.
     */
    private void loadImages() {

        String strSelect = lotStockMode
                ? " SELECT *, '' AS CRITERIA_DES " +
                " FROM IMAGE " +
                " INNER JOIN  LOTSTOCKILINK ON " +
                " IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " WHERE SILIDLOTSTOCK = " + parentId +
                " ORDER BY SILNOLOTSTOCKILINK ASC "
                : " SELECT *, '' AS CRITERIA_DES " +
                " FROM IMAGE " +
                " INNER JOIN  LIGEVTILINK ON " +
                " IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE " +
                " WHERE LILIDLIGEVENEMENT = " + parentId +
                " ORDER BY LILNOLIGEVTILINK ASC ";

        imageTable.openQuery(strSelect);

        // The row-count check keeps the search off an empty set. A matching row moves to index 0
        // so the requested image comes first.
        if(imagePath != null && !imagePath.equals("") && imageTable.getRowCount() != 0) {
            imageTable.moveRow(imageTable.indexOfRow(
                    new String[]{"IMAPATH"},
                    new String[]{imagePath}), 0);
        }

        // Synchronise the current link with the current image
        if(lotStockMode) {
            // Matches on parent id and image id, both compared as text, to put the link table on
            // the current image's link.
            linkTable.locate(
                    new String[]{"SILIDLOTSTOCK", "SILNOIMAGE"},
                    new String[]{String.valueOf(parentId), imageTable.getField("IMANOIMAGE").getDisplayText()});

        } else {
            linkTable.locate(
                    new String[]{"LILIDLIGEVENEMENT", "LILNOIMAGE"},
                    new String[]{String.valueOf(parentId), imageTable.getField("IMANOIMAGE").getDisplayText()});

        }
    }

    /**
     * Prepare the LIGEVTILINK table (link between the event and the images)
     */
    private void initEventLinkTable() {

        linkTable = new ClientDataSet(context);
        linkTable.tableName = "LIGEVTILINK";
        linkTable.eventsEnabled = false;

        // Each link row is keyed by parent id plus image id. Only the exported flag may be
        // rewritten on update.
        linkTable.insertFields = new String[]{"LILNOLIGEVTILINK", "LILNOIMAGE", "LILIDLIGEVENEMENT", "LILISEXPORTED"};
        linkTable.updateFields = new String[]{"LILISEXPORTED"};
        linkTable.updateWhere = "LILIDLIGEVENEMENT = ? AND LILNOIMAGE = ?";
        // These two entries line up with the two placeholders of updateWhere: parent id first,
        // then image id.
        linkTable.whereFields = new String[]{"OLD_LILIDLIGEVENEMENT", "OLD_LILNOIMAGE"};
        linkTable.deleteWhere = "LILIDLIGEVENEMENT = ? AND LILNOIMAGE = ?";
        linkTable.deleteFields = new String[]{"OLD_LILIDLIGEVENEMENT", "OLD_LILNOIMAGE"};

        // Fields of the table
        linkTable.fieldDefs.add(new FieldDef("LILNOLIGEVTILINK", FieldType.dtfInteger));
        linkTable.fieldDefs.add(new FieldDef("LILNOIMAGE",  FieldType.dtfInteger));
        linkTable.fieldDefs.add(new FieldDef("LILIDLIGEVENEMENT",  FieldType.dtfInteger));
        linkTable.fieldDefs.add(new FieldDef("LILISEXPORTED",  FieldType.dtfInteger));

        linkTable.setListener(new DbTableCallback() {

            @Override
            public void beforeInsert() {
                super.beforeInsert();
            }

            @Override
            public void onNewRecord() {
                super.onNewRecord();
                // Fills a new link row with the next id for the current user, the parent, and the
                // image id of the current imageTable row. That image id must therefore already be
                // set when append is called. The exported flag starts at 1.
                linkTable.getField("LILNOLIGEVTILINK").setInt(nextId("LIGEVTILINK", "LILNOLIGEVTILINK", AppConfig.getInstance(context).getCurrentUser().getId()));
                linkTable.getField("LILIDLIGEVENEMENT").setInt(parentId);
                linkTable.getField("LILNOIMAGE").setInt(imageTable.getField("IMANOIMAGE").getInt());
                linkTable.getField("LILISEXPORTED").setInt(1);
            }

        });

    }


    /**
     * Prepare the LOTSTOCKILINK table (link between the lot stock and the images)
     */
    private void initLotStockLinkTable() {

        // Same layout as initEventLinkTable, applied to the SIL columns of LOTSTOCKILINK.
        linkTable = new ClientDataSet(context);
        linkTable.tableName = "LOTSTOCKILINK";
        linkTable.eventsEnabled = false;

        linkTable.insertFields = new String[]{"SILNOLOTSTOCKILINK", "SILNOIMAGE", "SILIDLOTSTOCK", "SILISEXPORTED"};
        linkTable.updateFields = new String[]{"SILISEXPORTED"};
        linkTable.updateWhere = "SILIDLOTSTOCK = ? AND SILNOIMAGE = ?";
        linkTable.whereFields = new String[]{"OLD_SILIDLOTSTOCK", "OLD_SILNOIMAGE"};
        linkTable.deleteWhere = "SILIDLOTSTOCK = ? AND SILNOIMAGE = ?";
        linkTable.deleteFields = new String[]{"OLD_SILIDLOTSTOCK", "OLD_SILNOIMAGE"};

        // Fields of the table
        linkTable.fieldDefs.add(new FieldDef("SILNOLOTSTOCKILINK", FieldType.dtfInteger));
        linkTable.fieldDefs.add(new FieldDef("SILNOIMAGE",  FieldType.dtfInteger));
        linkTable.fieldDefs.add(new FieldDef("SILIDLOTSTOCK",  FieldType.dtfInteger));
        linkTable.fieldDefs.add(new FieldDef("SILISEXPORTED",  FieldType.dtfInteger));

        linkTable.setListener(new DbTableCallback() {

            @Override
            public void beforeInsert() {
                super.beforeInsert();
            }

            @Override
            public void onNewRecord() {
                super.onNewRecord();
                // Lot stock version of the event link defaults: new id, parentId, current image
                // id, and exported flag 1.
                linkTable.getField("SILNOLOTSTOCKILINK").setInt(nextId("LOTSTOCKILINK", "SILNOLOTSTOCKILINK", AppConfig.getInstance(context).getCurrentUser().getId()));
                linkTable.getField("SILIDLOTSTOCK").setInt(parentId);
                linkTable.getField("SILNOIMAGE").setInt(imageTable.getField("IMANOIMAGE").getInt());
                linkTable.getField("SILISEXPORTED").setInt(1);
            }

        });

    }

    /**
     * Prepare the IMAGE table
     */
    private void initImageTable() {

        imageTable = new ClientDataSet(context);
        imageTable.tableName = "IMAGE";
        imageTable.eventsEnabled = false;

        // CRITERIA_DES and DateCreate are absent from insert and update fields because they are
        // calculated, not stored.
        imageTable.insertFields = new String[]{"IMANOIMAGE", "IMADESIGNATION", "IMAPATH", "IMACRITERIA01"};
        imageTable.updateFields = new String[]{"IMADESIGNATION", "IMAPATH", "IMACRITERIA01"};
        imageTable.updateWhere = "IMANOIMAGE = ?";
        imageTable.whereFields = new String[]{"OLD_IMANOIMAGE"};
        imageTable.deleteWhere = "IMANOIMAGE = ?";
        imageTable.deleteFields = new String[]{"OLD_IMANOIMAGE"};

        // Fields of the table
        imageTable.fieldDefs.add(new FieldDef("IMANOIMAGE", FieldType.dtfInteger));
        imageTable.fieldDefs.add(new FieldDef("CRITERIA_DES", FieldKind.ftCalculated, FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("IMADESIGNATION", FieldType.dtfString));
        imageTable.fieldDefs.add(new FieldDef("IMAPATH", FieldType.dtfString));
        // Whenever the criteria code changes, its designation is looked up again so that
        // CRITERIA_DES stays in step with the code.
        imageTable.fieldDefs.add(new FieldDef("IMACRITERIA01", FieldType.dtfString, new FieldListener() {
            @Override
            public void onChange(Context context) {
                super.onChange(context);
                String criteriaCode = imageTable.getField("IMACRITERIA01").getDisplayText();
                String des = lookupCriteriaDesignation(criteriaCode, "IMAGECRITERIA01");
                imageTable.getField("CRITERIA_DES").setInputText(des);
            }

        }));

        // The creation date is not stored but calculated:
        // it is read from the file properties when a record is loaded
        FieldDef creationDate = new FieldDef("DateCreate", FieldKind.ftCalculated, FieldType.dtfString);
        // Hidden from display; the field holds the file date filled in by onRowLoaded.
        creationDate.setVisible(false);
        imageTable.fieldDefs.add(creationDate);

        imageTable.setListener(new DbTableCallback() {

            @Override
            public void onNewRecord() {
                super.onNewRecord();

                // Calculate the image code
                int idImage = nextId("IMAGE", "IMANOIMAGE", AppConfig.getInstance(context).getCurrentUser().getId());

                // The id is set before anything else because the designation, the path and the
                // link row all depend on it.
                imageTable.getField("IMANOIMAGE").setInt(idImage);
                // Designation is prefix_tablet_parent_id passed through sanitizeFileName. For
                // example, prefix LOT, tablet T1, parent 42 and image 7 give LOT_T1_42_7 before
                // sanitizing.
                String designation = AppUtils.sanitizeFileName(
                        designationPrefix + "_" +
                                tabletSetting + "_" +
                                parentId +"_"+
                                idImage);
                imageTable.getField("IMADESIGNATION").setInputText(designation);
                imageTable.getField("IMACRITERIA01").setInputText(AppConfig.getInstance(context).defaultCriteriaImage);

                // With the example designation, IMAPATH becomes exportDir + LOT_T1_42_7.jpg.
                String exportPath = exportDir + designation + imageExtension;
                imageTable.getField("IMAPATH").setInputText(exportPath);

                // Must stay after IMANOIMAGE is set, because the link's onNewRecord copies that
                // value into the new link row.
                linkTable.append();
            }

            /**
             * Save the master-detail relation
             */
            @Override
            public void afterPost() {
                // Posting the image also writes the link change pending since onNewRecord or
                // beforeChange, keeping the two tables consistent.
                super.afterPost();

                linkTable.post();
                dirty = true;
            }

            @Override
            public void afterScroll() {
                // A link in insert or edit state stays on its pending row; otherwise it follows
                // the image that is now current.
                super.afterScroll();

                // Do not move the link while it is being inserted or edited
                if(linkTable.getState() == ClientDataSet.EditState.INSERT
                        || linkTable.getState() == ClientDataSet.EditState.EDIT) return;

                if(lotStockMode) {
                    // Synchronise the current link with the current image
                    linkTable.locate(
                            new String[]{"SILIDLOTSTOCK", "SILNOIMAGE"},
                            new String[]{String.valueOf(parentId), imageTable.getField("IMANOIMAGE").getDisplayText()});

                } else {
                    // Synchronise the current link with the current image
                    linkTable.locate(
                            new String[]{"LILIDLIGEVENEMENT", "LILNOIMAGE"},
                            new String[]{String.valueOf(parentId), imageTable.getField("IMANOIMAGE").getDisplayText()});

                }

            }

            @Override
            public void onCancel() {
                super.onCancel();

                // Revert the image changes
                ClientDataSet.EditState state = linkTable.getState();
                // A link in INSERT state means this image row was new, so its file at IMAPATH is
                // deleted. When only edits are being cancelled, the file is kept.
                if (state == ClientDataSet.EditState.INSERT) {

                    // Erase physically the file from the local folder
                    FileUtils.deleteLocalCopy(context, imageTable.getField("IMAPATH").getDisplayText());

                }
                // Drops the pending link change in both cases, so the link table leaves edit mode
                // together with the image.
                if (state == ClientDataSet.EditState.INSERT || state == ClientDataSet.EditState.EDIT) {
                    linkTable.cancel();
                }

            }

            @Override
            public void onDelete() throws ValidationException {
                // Relies on afterScroll having positioned linkTable on this image's link, so that
                // the right link row is deleted before the file.
                super.onDelete();

                // Delete the link between the parent and the image
                linkTable.deleteRecord();

                // Erase physically the file from the local folder
                String imagePath = imageTable.getField("IMAPATH").getDisplayText();
                FileUtils.deleteLocalCopy(context, imagePath);

                dirty = true;
            }

            @Override
            public void beforeChange() {
                // Puts the link into edit mode before the image changes, so that afterPost has a
                // link edit to post. If the link is already editing, edit is not called again.
                super.beforeChange();

                if (linkTable.getState() != ClientDataSet.EditState.EDIT) {
                    linkTable.edit();
                }
            }

            @Override
            public void validate() throws ValidationException {
                // An empty criteria code is accepted, but a non-empty code must exist in
                // IMAGECRITERIA01 or the post fails with a ValidationException.
                super.validate();

                String code = imageTable.getField("IMACRITERIA01").getDisplayText();

                // When a code is entered it must correspond to a record in the criteria table
                if (code != null && !code.equals("") && !criteriaCodeExists(code)) {
                    throw new ValidationException(resources.getString(R.string.Im_Criteria_CodeNotCorrect));
                }

            }

            @Override
            public void onRowLoaded(Record row) {
                // DateCreate is filled from the file's modified date at IMAPATH, and CRITERIA_DES
                // is filled from the criteria table, for each row loaded.
                super.onRowLoaded(row);

                String path = row.getField("IMAPATH").getDisplayText();
                row.getField("DateCreate").setInputText(AppUtils.getFileModifiedDate(path));

                // Load the criteria designation in a calculated field
                String criteriaCode = row.getField("IMACRITERIA01").getDisplayText();
                String des = lookupCriteriaDesignation(criteriaCode, "IMAGECRITERIA01");
                row.getField("CRITERIA_DES").setInputText(des);

            }

        });

    }

    /**
     * Returns true when at least one IMAGECRITERIA01 row has this code; finally closes the cursor
     * even after the return value is computed.
     */
    private boolean criteriaCodeExists(String paramCode) {
        String sql =
            " SELECT PARCODEPARAM  FROM IMAGECRITERIA01 " +
            " WHERE PARCODEPARAM = ?";
        Cursor c = getDatabase().rawQuery(sql, new String[]{paramCode});

        try {
            return c.moveToNext();
        } finally {
            c.close();
        }
    }

    /**
     * Returns the PARDESIGNATION of the first row with this code, or an empty string when none
     * matches. A null code becomes the text "null" through String.valueOf.
     */
    protected String lookupCriteriaDesignation(String paramCode, String tableName) {
        String sql =
                " SELECT PARDESIGNATION " +
                        " FROM " + tableName +
                        " WHERE PARCODEPARAM = ?";
        Cursor c = getDatabase().rawQuery(sql, new String[]{String.valueOf(paramCode)});
        String result = "";

        try {
            if (c.moveToNext()) {
                result = c.getString(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The current image's path comes first, followed by the others in link order. The current
     * image is skipped in the loop so that it is not listed twice. For example, images 3, 5 and 8
     * with 5 current give the paths of 5, 3 and 8.
     */
    public ArrayList getImagePaths() {
        ArrayList listImages = new ArrayList();

        listImages.add(imageTable.getField("IMAPATH").getDisplayText());

        // Load the images attached to the parent
        String strSelect = lotStockMode
                ? " SELECT IMAPATH, IMANOIMAGE FROM IMAGE " +
                " INNER JOIN  LOTSTOCKILINK ON " +
                " IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE " +
                " WHERE SILIDLOTSTOCK = " + parentId +
                " ORDER BY SILNOLOTSTOCKILINK ASC"
                : " SELECT IMAPATH, IMANOIMAGE FROM IMAGE " +
                " INNER JOIN  LIGEVTILINK ON " +
                " IMAGE.IMANOIMAGE = LIGEVTILINK.LILNOIMAGE " +
                " WHERE LILIDLIGEVENEMENT = " + parentId +
                " ORDER BY LILNOLIGEVTILINK ASC";

        Cursor c = getDatabase().rawQuery(strSelect, null);

        // The current image first, then the others
        try {
            while (c.moveToNext()) {
                if(imageTable.getField("IMANOIMAGE").getInt() != c.getInt(1)) {
                    listImages.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }

        return listImages;
    }
}
