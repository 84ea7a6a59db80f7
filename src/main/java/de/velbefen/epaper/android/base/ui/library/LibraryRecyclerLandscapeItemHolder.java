package de.velbefen.epaper.android.base.ui.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.velbefen.android.generic.util.DeprecatedAndroid;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.LibraryFragmentAbstract;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.file.ExternalStorage;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;
import de.velbefen.epaper.android.base.plugins.preview.Preview;
import de.velbefen.epaper.android.base.services.IssueDownloadService;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.IntentUtil;

/**
 * Library grid item for landscape, laid out two per row. For any fragment other than LOCAL it also
 * fills the options area with an info text and buy, download, open or update buttons.
 */
public class LibraryRecyclerLandscapeItemHolder extends LibraryRecyclerItemHolder {

    private final Context context;
    private ViewGroup options;
    private final LayoutInflater inflater;
    private final boolean isSizeAllowed;
    private final LibraryFragmentAbstract.Fragment fragmentType;

    public LibraryRecyclerLandscapeItemHolder(View itemView, LibraryAdapterHelper libraryAdapterHelper, LibraryFragmentAbstract.Fragment fragmentType) {
        super(itemView, libraryAdapterHelper);
        this.context = itemView.getContext();
        this.inflater = LayoutInflater.from(this.context);
        this.isSizeAllowed = AppContext.context().getResources().getBoolean(R.bool.feature_is_filesize_in_library_visible);
        this.fragmentType = fragmentType;
    }

    @Override
    public LibraryRecyclerItemHolder create() {
        super.create();
        this.options = (ViewGroup) root.findViewById(R.id.options);
        return this;
    }

    @Override
    protected void setSizes() {
        // get display width to compute size of item (we have 2 items in one row so a half of display width)
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        // Item takes half the display width, e.g. 1080 px wide gives 540 px per item.
        lp.width = AppContext.getDisplayWidth() / 2;

        // now set height of item depending on ratio of displayed preview height and width
        ViewGroup.LayoutParams lpImage = image.getLayoutParams();
        // when the width of image is prescribed we can just do simple formula to get height and set it
        lpImage.width = lp.width / 3;
        // Preview image is a third of the item width and its height follows the configured page
        // ratio, e.g. 540 / 3 = 180 px wide, and a ratio of 1.4 gives 252 px high.
        lpImage.height = (int) (lpImage.width * AppContext.modConfig().getDouble(AbstractModConfig.Doubles.PREVIEW_PAGE_RATIO));
    }
    @SuppressLint("SetTextI18n")
    @Override
    public void bind(final Document item, int position) {
        super.bind(item, position);
        // Two items per row, so the row is position / 2. The background alternates like a
        // checkerboard. Positions 0 and 3 get the first colour and positions 1 and 2 get the
        // second, so neighbours in a column differ as well as neighbours in a row.
        int row = position/2;
        if (row%2 == 0 && position%2 == 0 || row%2!=0 && position%2!=0){
            root.setBackgroundColor(DeprecatedAndroid.getColor(root.getContext(),R.color.library_landscape_item_bg));
        }else root.setBackgroundColor(DeprecatedAndroid.getColor(root.getContext(),R.color.library_landscape_item_bg_1));

        // Do next only for shopFragment
        if (fragmentType != LibraryFragmentAbstract.Fragment.LOCAL) {
            // remove previous options stuff
            options.removeAllViews();

            // first add info text
            inflater.inflate(R.layout.library_landscape_item_info, options, true);
            // Inflating with attach=true returns the parent, so the new info view is taken as the
            // last child of options.
            TextView info = (TextView) options.getChildAt(options.getChildCount() - 1);

            Preview preview = AppContext.modConfig().getPreview();
            // A value of -1 for both lite and full versions means neither is on the device.
            // Preview is offered only in that case.
            if (preview != null && item.hasPreview() && item.getLiteVersion() == -1 && item.getFullVersion() == -1) {
                // now add preview button if it is available and issue is not yet downloaded
                preview.create(options, inflater, item.getRemoteId());
            }

            if (!item.isPurchased()) {
                Button button = new ButtonRow().create(inflater, options, Constants.ButtonType.BUY, false, -1, null, isSizeAllowed);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtil.startShopDocumentDetailActivity(context, item);
                    }
                });
            } else {
                // if item is purchased then add download/open buttons
                boolean showDownload = false;
                // A downloaded full version gets only an open button, with no label, no divider
                // and no size.
                if (item.getFullVersion() != -1) {
                    // item is downloaded
                    long fullSize = ShopDetailActivity.getFullSize(item);
                    determineButton(showDownload, fullSize, false, item, -1, Cfg.DownloadVariant.FULL);
                } else {
                    // determine if given variants are in download queue
                    boolean isAlreadyInQueue = IssueDownloadService.isDocumentAlreadyInQueue(item, Cfg.DownloadVariant.LITE) || IssueDownloadService.isDocumentAlreadyInQueue(item, Cfg.DownloadVariant.FULL);

                    // determine if given variant is present in backend AND mod app allows lite version AND not in download queue!
                    boolean isLiteVariant = AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION) && item.hasDownloadVariant(Cfg.DownloadVariant.LITE) && !isAlreadyInQueue;

                    // determine if given variant is present in backend AND application supports full version AND not in queue!
                    boolean isFullVariant = AppContext.isFullVersionSupported() && item.hasDownloadVariant(Cfg.DownloadVariant.FULL) && !isAlreadyInQueue;

                    // determine if we need to offer both lite version and full version or just one of them
                    // we need this info because in case there are both buttons, divider is present at the first of them
                    boolean hasDivider = isLiteVariant && isFullVariant;

                    // add buttons to display
                    if (isFullVariant) {
                        long fullSize = ShopDetailActivity.getFullSize(item);
                        // In this branch the full version is -1, so this always yields a download
                        // button.
                        determineButton(item.getFullVersion() == -1, fullSize, hasDivider, item, R.string.full_version, Cfg.DownloadVariant.FULL);
                    }
                    if (isLiteVariant) {
                        long liteSize = ShopDetailActivity.getLiteSize(item);
                        // Lite may already be on the device, in which case this yields an open
                        // button instead.
                        determineButton(item.getLiteVersion() == -1, liteSize, false, item, R.string.lite_version, Cfg.DownloadVariant.LITE);
                    }

                    // inform user this item is in the download queue
                    if (IssueDownloadService.isDocumentAlreadyInQueue(item, Cfg.DownloadVariant.FULL) ||
                            IssueDownloadService.isDocumentAlreadyInQueue(item, Cfg.DownloadVariant.LITE)) {
                        // Appends to whatever text the info view was inflated with, on a new line.
                        info.setText(info.getText() + "\n" + context.getString(R.string.document_already_in_download_queue));
                        info.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Adds the buttons for one variant to options. When showDownload is true it adds a download
     * button. Otherwise it adds an open button, plus an update button when the library status is
     * UPDATE. A text of -1 hides the label. A size of 0 or less shows no size.
     */
    private void determineButton(boolean showDownload, long size, boolean hasTopDivider, final Document item, int textResId, final Cfg.DownloadVariant variant) {
        String sizeText = null;
        if (size > 0) {
            sizeText = Util.readableFileSize(size);
        }

        if (showDownload) {
            // create download button
            Button button = new ButtonRow().create(inflater, options, Constants.ButtonType.DOWNLOAD, hasTopDivider, textResId, sizeText, isSizeAllowed);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (variant) {
                        case LITE:
                            AppContext.flurry().logEvent(Flurry.Event.TAP_LIBRARY_DOWNLOAD_LITE);
                            download(Cfg.DownloadVariant.LITE, false, item);
                            break;
                        case FULL:
                            AppContext.flurry().logEvent(Flurry.Event.TAP_LIBRARY_DOWNLOAD_FULL);
                            // Only in dev builds with an overridden offline URL: warns where the
                            // full issue will really be fetched from.
                            if (AppContext.isDev() && AppContext.prefs().hasHtmlIssueOverriddenDownloadUrl(DevelopmentDialogFragment.HtmlIssueDownloadUrlType.OFFLINE))
                                Util.toastMeLonger(context, "Be aware this is dev version with overridden download url, issue will be downloaded from: '" + AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOffline() + "'", 5);
                            download(Cfg.DownloadVariant.FULL, false, item);
                            break;
                    }
                }
            });
        } else {
            // create open button
            Button button = new ButtonRow().create(inflater, options, Constants.ButtonType.OPEN, hasTopDivider, textResId, null, isSizeAllowed);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (variant) {
                        case LITE:
                            AppContext.flurry().logEvent(Flurry.Event.TAP_LIBRARY_OPEN_LITE);
                            IntentUtil.startDocumentActivity(context, item, Cfg.DownloadVariant.LITE, -1, -1, false);
                            break;
                        case FULL:
                            AppContext.flurry().logEvent(Flurry.Event.TAP_LIBRARY_OPEN_FULL);
                            IntentUtil.startDocumentActivity(context, item, Cfg.DownloadVariant.FULL, -1, -1, true);
                            break;
                    }
                }
            });

            // add optional update button
            if (item.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.UPDATE) {
                // The update row reuses the divider flag and size string of the open row.
                button = new ButtonRow().create(inflater, options, Constants.ButtonType.UPDATE, hasTopDivider, textResId, sizeText, isSizeAllowed);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (variant) {
                            case LITE:
                                AppContext.flurry().logEvent(Flurry.Event.TAP_LIBRARY_UPDATE_LITE);
                                download(Cfg.DownloadVariant.LITE, true, item);
                                break;
                            case FULL:
                                AppContext.flurry().logEvent(Flurry.Event.TAP_LIBRARY_UPDATE_FULL);
                                download(Cfg.DownloadVariant.FULL, true, item);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks run in order, and only the first failing check is reported. An unwritable external
     * storage is reported by a toast, and too little space by a dialog. The download service
     * starts only when both checks pass.
     */
    protected void download(final Cfg.DownloadVariant variant, final boolean isUpdate, Document item) {
        if (AppContext.prefs().getStorageType() == FileStorage.StorageType.EXTERNAL && !ExternalStorage.isWritable()) {
            Toast.makeText(context, context.getString(R.string.external_storage_unavailable), Toast.LENGTH_LONG).show();
        } else {
            // check if there is a enough storage space for download
            if (!ShopDetailActivity.isEnoughSpace(variant, isUpdate, item)) {
                IntentUtil.showNotEnoughSpaceDialog(context);
            } else {
                IntentUtil.startDownloadService(context, item, variant, false);
                Toast.makeText(context, R.string.download_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds one option row: it inflates the row into root, attached, and returns its button so
     * the caller can set the click action.
     */
    private static class ButtonRow {
        public Button create(LayoutInflater inflater, ViewGroup root, Constants.ButtonType buttonType, boolean showDivider, int textResId, String size, boolean isSizeAllowed) {
            // button with text to root
            inflater.inflate(R.layout.library_landscape_item_options, root, true);
            // button row root view
            ViewGroup rowRoot = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
            // The divider is drawn by the row background, so clearing the background removes it.
            // Below API 16 only setBackgroundDrawable exists.
            if (!showDivider) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rowRoot.setBackground(null);
                } else {
                    rowRoot.setBackgroundDrawable(null);
                }
            }


            // find button text view
            TextView text = (TextView) rowRoot.findViewById(R.id.text);

            // find button ui element
            Button button = (Button) rowRoot.findViewById(R.id.button);

            // set text on button
            switch (buttonType) {
                case BUY:
                    button.setText(R.string.purchase);
                    button.setBackgroundResource(R.drawable.buy_button);
                    break;
                case DOWNLOAD:
                    button.setText(R.string.download);
                    button.setBackgroundResource(R.drawable.download_button);
                    break;
                case OPEN:
                    button.setText(R.string.open);
                    button.setBackgroundResource(R.drawable.open_button);
                    break;
                case UPDATE:
                    button.setText(R.string.update);
                    button.setBackgroundResource(R.drawable.update_button);
                    break;
            }

            // When sizes are not allowed, the size view keeps its inflated state.
            if(isSizeAllowed) {
                // set size on the button
                TextView sizeView = (TextView) rowRoot.findViewById(R.id.size);

                if (size == null) {
                    sizeView.setVisibility(View.GONE);

                } else {
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText(size);
                }
            }
            // prepare text view
            if (textResId == -1) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                text.setText(textResId);
            }

            return button;
        }

    }
}
