/*
 * Drives a vertical RecyclerView of ringtone records in which each row holds a horizontal,
 * page-snapping strip of image pages. ImageListController builds the list, a shared bitmap cache
 * and the region passed to downloads. It exposes calls that ImagesActivity uses to mark rows as
 * playing, busy, chosen or marked, to sort them and to swap the data, and most of these calls
 * fetch the current GroupAdapter from the view. GroupAdapter binds one row per RingtoneRecord and
 * installs an ImageStripAdapter for its pages, whose buttons call back into the activity or start
 * downloads through two helpers. A record's position in the list doubles as its resourceId, so
 * sorting renumbers the records.
 */
package com.cydafen.OldPhoneRingtones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.amazonaws.regions.Regions;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.ImageHolder;
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator;

import app.ui.LikeListStorage;
import app.ui.Selection;
import helpers.ViewHelper;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageListController implements DownloadCallback {

    /**
     * Owning screen. It supplies the views, the language and locale, and the callbacks that page
     * buttons and scrolling trigger.
     */
    private ImagesActivity activity;
    /**
     * Used for playback downloads through downloadAndPlay. Its cancelTask is called before page
     * changes, item replacement, pause and alarm so that a stale download is dropped.
     */
    private SimpleDownloadHelper playbackHelper;
    /**
     * Starts the download-then-apply path for pages after page 0, with the action code chosen by
     * the clicked button.
     */
    private ImageDownloadHelper ringtoneSetter;
    /**
     * Bitmap cache shared by every page of every row, keyed by a drawable id string for page 0 or
     * by a file name for later pages. Its sizes are counted in kilobytes.
     */
    private androidx.collection.LruCache bitmapCache;
    /**
     * Indexes of liked records as Integer values. bindPage reads it to set the like state, the
     * like button edits it, and setItems replaces its contents.
     */
    private ArrayList selectedItems = new ArrayList();
    /**
     * Monitor that guards each record's activeList between setMarksItems and bindPage.
     */
    private final Integer lock = 0;
    /**
     * Fixed at construction. When true, every page shows only the clear-default button, whether or
     * not a block is chosen.
     */
    private final boolean reversed;
    /**
     * Last first-visible row seen by the list's scroll listener, compared with each new value to
     * tell the scroll direction.
     */
    private int firstVisiblePosition = 0;
    /**
     * Written outside this class. updateMeterState copies it into a record's status after each
     * non-playing bind.
     */
    public static int lastPlayingIndex = -1;
    /**
     * Region handed to every download and to PictureLoader. It can be replaced once a consent
     * update succeeds.
     */
    private Regions region;

    /**
     * Wires the list in order: cache, region, download helpers, then the RecyclerView with its
     * scroll listener, layout manager and an empty GroupAdapter. Other methods assume the adapter
     * set here, or one set by replaceItems, is a GroupAdapter.
     */
    public ImageListController(ImagesActivity activity, boolean reversed) {
        this.activity = activity;

        this.reversed = reversed;

        // The cache gets a quarter of the maximum heap in kilobytes. For example, a 256 MB heap
        // gives 262144 KB and a cache of 65536 KB.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;

        bitmapCache = new androidx.collection.LruCache(cacheSize) {
            // Returns the bitmap's size in kilobytes, which matches the kilobyte units of the
            // cache size. For example, a 1080 by 1920 RGB_565 bitmap uses 2 bytes per pixel, which
            // is 4147200 bytes or 4050 KB.
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            // The cache is untyped, so the key and value are cast here. Every entry must be a
            // String key with a Bitmap value.
            @Override
            protected int sizeOf(Object key, Object value)
            {
                return sizeOfBitmap((String)key,(Bitmap)value);
            }
        };

        region = DownloadTaskBase.getRegion(activity);

        // The consent request is made only when the region read at start is the default one. If it
        // fails, region keeps that first value.
        if(region == DownloadTaskBase.S3UrlHelper.defaultRegion){
            String[] publisherIds = {"pub-0000000000000000"};
            ConsentInformation.getInstance(activity).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Reads the region again after consent is known, so downloads started later
                    // use the updated value.
                    region = DownloadTaskBase.getRegion(ImageListController.this.activity);
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {

                }
            });
        }

        playbackHelper = new SimpleDownloadHelper(activity);
        ringtoneSetter = new ImageDownloadHelper(activity);

        RecyclerView view = activity.findViewById(R.id.fileListView);
        FloatingActionButton searchButton = activity.findViewById(R.id.searchButton);

        ViewCompat.setNestedScrollingEnabled(view,true);

        // Rows are bound to hold nested horizontal strips, so this listener only tracks the outer
        // vertical position in order to toggle the floating search button.
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (layoutManager != null) {
                    int currentFirstPosition = layoutManager.findFirstVisibleItemPosition();
                    // Hides the search button when the first visible position grows and shows it
                    // when it shrinks. firstVisiblePosition always keeps the last value seen.
                    if (currentFirstPosition > firstVisiblePosition) {
                        // Scrolling Down
                        if(searchButton.isShown()) {
                            searchButton.hide();
                        }
                    } else if (currentFirstPosition < firstVisiblePosition) {
                        // Scrolling Up
                        if(!searchButton.isShown()) {
                            searchButton.show();
                        }
                    }
                    firstVisiblePosition = currentFirstPosition;
                }
            }
        });

        // No item animator is set, so notifyItemChanged calls redraw rows in place without change
        // animations. The fixed-size flag means content changes do not cause the list itself to be
        // re-measured.
        view.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL,false));
        view.setAdapter(new GroupAdapter(new ArrayList()));
        view.setHasFixedSize(true);
        view.setItemAnimator(null);

        ViewHelper.setUp(view);
    }

    /**
     * Adds a busy marker to a row when state is true and removes one when it is false, through
     * GroupAdapter.setBusyState. A NullPointerException, for example when the view is gone, is
     * logged rather than thrown.
     */
    public void setItemBusy(int resourceId, boolean state){

        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        try {

            GroupAdapter adapter = (GroupAdapter) recyclerView
                    .getAdapter();

            if(adapter != null) {
                adapter.setBusyState(resourceId, state);
            }

        }catch (NullPointerException e){
            CatchException.logException(e);
        }
    }

    /**
     * Tears the list down: it removes the scroll listeners, detaches the adapter and layout
     * manager, then empties the old adapter's list, the bitmap cache and the liked indexes.
     */
    public void release(){
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);
        recyclerView.clearOnScrollListeners();
        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();
        // The adapter reference is taken before it is detached, so clearAll below still reaches
        // the list that the adapter held.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        adapter.clearAll();
        bitmapCache.evictAll();
        selectedItems.clear();
    };

    /**
     * Delegates to playbackHelper and passes this controller as the callback, together with the
     * current region.
     */
    public void downloadAndPlay(Selection selection, int positionInList) {
        if(playbackHelper != null)
            playbackHelper.startDownload(selection, positionInList, this, region);
    }

    /**
     * Rebinds every row, and through them every strip, so that changes to selectedItems or to
     * record flags appear on screen.
     */
    public void refreshAdapter(){
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        adapter.notifyDataSetChanged();
    }

    /**
     * Forwards the new page width to GroupAdapter.resizeBlocks, which rescales heights and empties
     * the cache. A NullPointerException is logged.
     */
    public void setBlockSize(int width){

        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        try {

            GroupAdapter adapter = (GroupAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.resizeBlocks(width);
            }

        }catch (NullPointerException e){
            CatchException.logException(e);
        }
    }

    /**
     * Marks the record at resourceId as playing and stops any other record that was playing.
     */
    public void selectItem(int resourceId){
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        adapter.setPlayingItem(resourceId, true);
    }

    public void setPlaying(int resourceId, boolean state){
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        adapter.setPlayingItem(resourceId, state);
    }

    /**
     * Chooses a page block on one record, or clears the choice when selected is false. See
     * setBlockChoiceItem for the rule that allows only one choice at a time.
     */
    public void setBlockSelected(int resourceId, int blockId, boolean selected){
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        adapter.setBlockChoiceItem(resourceId, blockId, selected);
    }


    /**
     * Replaces the liked indexes with newItems, then rebinds every row so that the like buttons
     * match the new list.
     */
    public void setItems(ArrayList newItems) {

        selectedItems.clear();
        selectedItems.addAll(newItems);

        refreshAdapter();

    }

    public void scrollTo(int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Both sort calls reorder the records by title for the app's locale and then renumber each
     * resourceId.
     */
    public void sortAscending() {
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        adapter.sortItemsAscending();
    }

    public void sortDescending() {
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        adapter.sortItemsDescending();
    }

    /**
     * Marks the record as not playing and stamps startTime, so that updateMeterState can play a
     * short stop animation. An index below zero throws inside the try block and is logged.
     */
    public void stopItem(int resourceId) {

        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);
        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        try {
            if (resourceId < adapter.getItemCount()) {
                adapter.getItemAt(resourceId).playing = false;
                adapter.getItemAt(resourceId).startTime = SystemClock.uptimeMillis();
                adapter.notifyItemChanged(resourceId);
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }


    /**
     * Cancels any pending playback download, installs a new GroupAdapter over items, and then
     * empties the list of the previous adapter.
     */
    public void replaceItems(ArrayList items) {
        playbackHelper.cancelTask();
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);
        GroupAdapter adapter = (GroupAdapter) recyclerView
                .getAdapter();

        recyclerView.setAdapter(new GroupAdapter(items));

        adapter.clearAll();
    }

    /**
     * Sends the marks to GroupAdapter.setMarksItems, which decides which pages show the remove
     * button. A NullPointerException is logged.
     */
    public void setMarkedItems(List items) {
        RecyclerView recyclerView = activity.findViewById(R.id.fileListView);

        try {

            GroupAdapter adapter = (GroupAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setMarksItems(items);
            }

        }catch (NullPointerException e){
            CatchException.logException(e);
        }
    }

    /**
     * Row adapter over RingtoneRecord objects held in an untyped list. Methods that take a
     * resourceId use it directly as the list index, which the sorts keep true by renumbering.
     */
    public class GroupAdapter extends RecyclerView.Adapter {

        private ArrayList items;


        public GroupAdapter(ArrayList items) {
            this.items = items;
        }
        private void clearAll() {
            items.clear();
        }

        /**
         * pendingList works as a counter. Each busy call adds an entry and each idle call removes
         * one. For example, two busy calls followed by one idle call leave one entry, so bindPage
         * still shows the pending animation. Indexes past the end are ignored.
         */
        private void setBusyState(int resourceId, boolean state) {

            if (resourceId < items.size()) {
                RingtoneRecord item = (RingtoneRecord) items.get(resourceId);
                if (state) {
                    item.pendingList.add(true);
                }else{
                    if(item.pendingList.size() > 0)
                        item.pendingList.remove(0);
                }

                notifyItemChanged(resourceId);
            }

        }

        private RingtoneRecord getItemAt(int position) {
            return ((RingtoneRecord) items.get(position));
        }

        /**
         * If the meter was started for this record in an earlier bind and playback stopped less
         * than 200 ms ago, the meter gets stop(true). Otherwise it gets stop(false) and is hidden.
         */
        private void updateMeterState(VuMeterView meterView, RingtoneRecord ringtoneRecord) {
            if (ringtoneRecord.status == ringtoneRecord.selection.index &&
                    SystemClock.uptimeMillis() - ringtoneRecord.startTime < 200) {
                meterView.stop(true);
            } else {
                meterView.stop(false);
                meterView.setVisibility(View.GONE);
            }

            // Resets the status after every non-playing bind. A later bind therefore takes the
            // first branch only while status still equals selection.index.
            ringtoneRecord.status = lastPlayingIndex;
        }

        /**
         * Rescales each record's height by the ratio of the new block size to its old width. For
         * example, width 100, height 300 and new size 150 give ratio 1.5 and height 450.
         */
        private void resizeBlocks(int newBlockSize){
            for(int i = 0; i < items.size(); i++){
                float ratio = (float) newBlockSize / ((RingtoneRecord)items.get(i)).width;
                ((RingtoneRecord)items.get(i)).width = newBlockSize;
                ((RingtoneRecord)items.get(i)).height = (int) (((RingtoneRecord)items.get(i)).height * ratio);
            }
            // Cached bitmaps were decoded at the old size, so the cache is emptied and every page
            // loads again at the new width and height.
            bitmapCache.evictAll();
            notifyDataSetChanged();
        }

        /**
         * Keeps at most one record playing. Every other record that was playing is stopped and
         * stamped with startTime, so that its meter plays the short stop animation when it is
         * bound.
         */
        private void setPlayingItem(int resourceId, boolean isPlaying) {

            for (int i = 0; i < items.size(); ++i) {
                RingtoneRecord item = (RingtoneRecord) items.get(i);

                if (i == resourceId) {
                    item.playing = isPlaying;
                    if (!isPlaying) {
                        item.startTime = SystemClock.uptimeMillis();
                    }
                    notifyItemChanged(i);
                } else if(item.playing) {
                    item.playing = false;
                    item.startTime = SystemClock.uptimeMillis();
                    notifyItemChanged(i);
                }
            }
        }

        /**
         * Each call clears every record's finishedList and, when selected is true, puts blockId
         * alone into the chosen record's list. For example, choosing block 2 on record 4 leaves
         * only record 4 holding [2].
         */
        private void setBlockChoiceItem(int resourceId, int blockId, boolean selected) {

            boolean redraw = false;

            for (int i = 0; i < items.size(); ++i) {
                RingtoneRecord item = (RingtoneRecord) items.get(i);

                if (i == resourceId) {

                    if(!item.finishedList.isEmpty())
                        redraw = true;

                    item.finishedList.clear();

                    if(selected)
                        item.finishedList.add(blockId);

                }else{

                    item.finishedList.clear();
                }

                // redraw turns true only if the chosen record already held a block. From that row
                // on, each row is notified singly, and before it the whole set is notified.
                if(redraw){
                    notifyItemChanged(i);
                }else
                    notifyDataSetChanged();
            }
        }


        /**
         * Shows and starts the meter with 20 blocks. It records selection.index in status so that
         * a later stop can be recognised by updateMeterState.
         */
        private void initMeter(VuMeterView meterView, RingtoneRecord ringtoneRecord) {
            meterView.setVisibility(View.VISIBLE);
            meterView.setBlockNumber(20);
            meterView.resume(true);
            ringtoneRecord.status = ringtoneRecord.selection.index;
        }

        private void sortItemsAscending() {

            // The Collator follows the app's chosen locale rather than the device default, so
            // titles with accents or from other scripts sort by that locale's rules.
            final java.text.Collator collator = java.text.Collator.getInstance(LocaleManager.getLocale(activity));

            Collections.sort(items, new Comparator<RingtoneRecord>() {
                @Override
                public int compare(RingtoneRecord o1, RingtoneRecord o2) {
                    return collator.compare(o1.title, o2.title);
                }
            });

            // Renumbers resourceId to match the new positions. Without this, page clicks that pass
            // item.resourceId would reach the wrong row.
            for(int i = 0; i < items.size(); ++i){
                ((RingtoneRecord)items.get(i)).resourceId = i;
            }

            notifyDataSetChanged();
        }

        private void sortItemsDescending() {

            final java.text.Collator collator = java.text.Collator.getInstance(LocaleManager.getLocale(activity));

            Collections.sort(items, new Comparator<RingtoneRecord>() {
                @Override
                public int compare(RingtoneRecord o1, RingtoneRecord o2) {
                    return collator.compare(o2.title, o1.title);
                }
            });

            for(int i = 0; i < items.size(); ++i){
                ((RingtoneRecord)items.get(i)).resourceId = i;
            }

            notifyDataSetChanged();

        }

        /**
         * activeList is rebuilt here and read in bindPage under the same lock. Marks match on
         * selection.index, and each matching mark adds its page offset.
         */
        private void setMarksItems(List marks) {
            synchronized (lock) {
                for (int i = 0; i < items.size(); ++i) {
                    RingtoneRecord item = (RingtoneRecord) items.get(i);

                    item.activeList.clear();

                    for (int n = 0; n < marks.size(); ++n) {
                        if (((Selection) marks.get(n)).index == item.selection.index) {
                            item.activeList.add(((Selection) marks.get(n)).offset);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }


        /**
         * Holder for one row. It holds the title, the meter, the prev and next buttons, the action
         * button and the nested page strip with its indicator.
         */
        private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            RecyclerView stripView;
            FontTextView titleText;
            VuMeterView meterView;
            ImageView prevButton;
            ImageView nextButton;
            ImageView actionButton;
            IndefinitePagerIndicator pageIndicator;


            private void bindItem(RingtoneRecord item, int position) {

                // A new layout manager, page adapter and scroll listener are installed on each
                // bind, after the listeners of an earlier bind are cleared. releaseViewHolder
                // detaches the adapter and layout manager when the row is recycled.
                LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                layoutManager.setInitialPrefetchItemCount(0);
                layoutManager.setItemPrefetchEnabled(false);
                stripView.setLayoutManager(layoutManager);
                stripView.setAdapter(new ImageStripAdapter(item));
                stripView.setHasFixedSize(true);
                // PagerSnapHelper.attachToRecyclerView throws if an OnFlingListener is already
                // set. A reused row still has the helper from its previous bind, so the listener
                // is cleared first.
                stripView.setOnFlingListener(null);
                // This also removes the scroll listener of the previous bind, whose captured item
                // and position would otherwise keep changing an older record.
                stripView.clearOnScrollListeners();

                stripView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // when scrolling stops, update offset
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // NO_POSITION means no position could be read, which leaves the record
                            // unchanged.
                            int newOffset = RecyclerView.NO_POSITION;
                            try {
                                newOffset = ((LinearLayoutManager) stripView.getLayoutManager()).findFirstVisibleItemPosition();
                            }catch(NullPointerException nullPointerException){
                                nullPointerException.printStackTrace();
                            }
                            // The row position captured at bind time is used to find the record,
                            // so the listener stays tied to the record that was bound.
                            if (newOffset != RecyclerView.NO_POSITION && newOffset != ((RingtoneRecord)items.get(position)).selection.offset) {

                                // Offsets past the last page index are not stored, but
                                // changing pages still stops playback and clears the chosen block
                                // and the selected flag.
                                if(newOffset <= ((RingtoneRecord)items.get(position)).lastPage)
                                    ((RingtoneRecord)items.get(position)).selection.offset = newOffset;
                                // A page change ends playback of this record, since the playing
                                // sound belongs to the page that was just left.
                                if(item.playing == true) {
                                    activity.stopPlayback();
                                }
                                if(!item.finishedList.isEmpty()){
                                    item.finishedList.clear();
                                    notifyItemChanged(position);
                                }
                                if(item.selected){
                                    item.selected = false;
                                    notifyItemChanged(position);
                                }
                            }
                        }
                    }
                });


                // A new snap helper is made on each bind, so a fling lands on exactly one page.
                androidx.recyclerview.widget.PagerSnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();

                snapHelper.attachToRecyclerView(stripView);

                pageIndicator.attachToRecyclerView(stripView);

                // Restores the page stored in selection.offset, so a row that scrolls back into
                // view shows the same page as before.
                stripView.scrollToPosition(((RingtoneRecord)items.get(position)).selection.offset);
                ViewHelper.setUp(stripView);

                // A record with lastPage 0 has one page, so the prev/next buttons and the
                // indicator are hidden.
                int visibility = item.lastPage > 0 ? View.VISIBLE : View.GONE;

                prevButton.setVisibility(visibility);
                nextButton.setVisibility(visibility);
                pageIndicator.setVisibility(visibility);

                titleText.applyTextStyle(activity);
                titleText.setText(item.title);
                titleText.setContentDescription(item.title);
                titleText.setOnClickListener(null);

                // The action button is shown only when the activity supports the current language
                // and the record's file name is not "-".
                if(activity.isLanguageSupported() && !item.fileName.contentEquals("-")) {
                    actionButton.setVisibility(View.VISIBLE);
                }else{
                    actionButton.setVisibility(View.GONE);
                }

                // A playing record starts its meter. Any other record goes through
                // updateMeterState, which either animates a recent stop or hides the meter.
                if (item.playing) {
                    initMeter(meterView, item);
                } else {
                    updateMeterState(meterView, item);
                }

            }

            @Override
            public void onClick(View view) {

                // The row may have been removed or be awaiting layout, so positions outside the
                // list are ignored.
                int position = getAdapterPosition();

                if(position < 0 || position >= items.size())
                    return;

                RingtoneRecord item = ((RingtoneRecord)items.get(position));

                Selection selection = item.selection;

                if(view.getId() == prevButton.getId()){
                    playbackHelper.cancelTask();
                    // In right-to-left languages the two buttons swap roles, so each one moves in
                    // the direction it points on screen. The new page is saved later, by the
                    // strip's scroll listener once scrolling goes idle.
                    if(!LocaleManager.isRTL(activity.language)) {
                        scrollPrevious(item, stripView);
                    }else
                        scrollNext(item, stripView);
                    return;
                }
                if(view.getId() == nextButton.getId()) {
                    playbackHelper.cancelTask();
                    if(!LocaleManager.isRTL(activity.language)) {
                        scrollNext(item, stripView);
                    }else
                        scrollPrevious(item, stripView);
                    return;
                }
                if(view.getId() == actionButton.getId()) {
                    activity.onArticleRequested(selection);
                    return;
                }
            }

            private GroupViewHolder(View view) {
                super(view);

                stripView = view.findViewById(R.id.stripView);
                titleText = view.findViewById(R.id.title_text);
                meterView = view.findViewById(R.id.meterView);
                prevButton = view.findViewById(R.id.prevButton);
                nextButton = view.findViewById(R.id.nextButton);
                actionButton = view.findViewById(R.id.actionButton);
                pageIndicator = view.findViewById(R.id.strip_indicator);

                prevButton.setOnClickListener(this);
                nextButton.setOnClickListener(this);
                actionButton.setOnClickListener(this);

            }

        }


        /**
         * Advances one page and wraps from the last page to page 0. For example, with lastPage 3
         * and offset 3 it goes to 0. Nothing happens when there is only one page.
         */
        public void scrollNext(RingtoneRecord item, RecyclerView recyclerView) {

            int currentIndex = item.selection.offset;
            int lastIndex = item.lastPage;
            if(lastIndex > 0) {
                int targetIndex = 0;

                if (currentIndex < lastIndex) {
                    targetIndex = currentIndex + 1;
                }

                // Drops the busy markers set through setItemBusy, so pages bound after the move
                // hide the pending animation.
                item.pendingList.clear();
                recyclerView.smoothScrollToPosition(targetIndex);
            }

        }

        /**
         * Goes back one page and wraps from page 0 to the last page (lastPage).
         */
        public void scrollPrevious(RingtoneRecord item, RecyclerView recyclerView) {

            int currentIndex = item.selection.offset;
            int lastIndex = item.lastPage;
            if(lastIndex > 0) {
                int targetIndex = lastIndex;

                if (currentIndex > 0) {
                    targetIndex = currentIndex - 1;
                }

                item.pendingList.clear();
                recyclerView.smoothScrollToPosition(targetIndex);
            }

        }

        public void bindItem(GroupViewHolder holder, int position) {

            holder.bindItem(((RingtoneRecord)items.get(position)), position);

        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View itemView = inflater.inflate(R.layout.load_image_layout, parent, false);

            return new GroupViewHolder(itemView);
        }

        /**
         * Detaches the strip's listeners, adapter and layout manager when a row is recycled. This
         * releases the ImageStripAdapter and its record, and bindItem installs new ones on the
         * next bind.
         */
        public void releaseViewHolder(GroupViewHolder holder){
            super.onViewRecycled(holder);

            holder.stripView.clearOnScrollListeners();
            holder.stripView.setAdapter(null);
            holder.stripView.setLayoutManager(null);
        };

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((GroupViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            releaseViewHolder((GroupViewHolder) holder);
        }

    }

    /**
     * Horizontal page adapter for one record: pages 0 to item.lastPage, where page 0 is the
     * built-in resource and later pages are fetched by file name.
     */
    public class ImageStripAdapter extends RecyclerView.Adapter{

        private RingtoneRecord item;

        public ImageStripAdapter(RingtoneRecord item){
            this.item = item;
        }


        private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


            ImageView pageImage;
            ImageView pauseButton;
            ImageView playButton;
            LinearLayout controlsLayout;
            ImageView ringtoneButton;
            ImageView alarmButton;
            ImageView contactButton;
            ImageView notificationButton;
            ImageView selectButton;
            ImageView searchButton;
            ImageView removeButton;
            ImageView clearDefaultButton;
            LottieAnimationView progressAnimation;
            LottieAnimationView pendingAnimation;
            FontTextView captionText;
            LottieAnimationView likeAnimation;

            /**
             * Each page image is set to the full display width, so one page fills the strip and
             * the snap helper moves one page at a time.
             */
            public ImageViewHolder(View itemView) {
                super(itemView);

                pageImage = itemView.findViewById(R.id.pageImage);
                pageImage.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels;
                pauseButton = itemView.findViewById(R.id.pauseButton);
                playButton = itemView.findViewById(R.id.playButton);
                controlsLayout = itemView.findViewById(R.id.controlLayout);
                ringtoneButton = itemView.findViewById(R.id.ringtoneButton);
                alarmButton = itemView.findViewById(R.id.alarmButton);
                contactButton = itemView.findViewById(R.id.contactButton);
                notificationButton = itemView.findViewById(R.id.notificationButton);
                selectButton = itemView.findViewById(R.id.selectButton);
                searchButton = itemView.findViewById(R.id.searchItemButton);
                removeButton = itemView.findViewById(R.id.removeButton);
                clearDefaultButton = itemView.findViewById(R.id.clearDefaultButton);
                progressAnimation = itemView.findViewById(R.id.progressAnimation);
                pendingAnimation = itemView.findViewById(R.id.pendingAnimation);
                captionText = itemView.findViewById(R.id.captionText);
                likeAnimation = itemView.findViewById(R.id.likeAnimation);

                ringtoneButton.setOnClickListener(this);
                alarmButton.setOnClickListener(this);
                notificationButton.setOnClickListener(this);
                contactButton.setOnClickListener(this);
                pauseButton.setOnClickListener(this);
                playButton.setOnClickListener(this);
                selectButton.setOnClickListener(this);
                searchButton.setOnClickListener(this);
                removeButton.setOnClickListener(this);
                clearDefaultButton.setOnClickListener(this);
                likeAnimation.setOnClickListener(this);

            }

            /**
             * Sets the height, then the button visibility, the remove mark, the like state and the
             * image, which comes from the cache or an async load. position is the page index
             * inside the record.
             */
            public void bindPage(RingtoneRecord item, int position){

                pageImage.getLayoutParams().height = item.height;

                // A chosen block shows neither play nor pause. In normal mode it shows the
                // controls layout and the search button, and the select button is hidden.
                if(!item.finishedList.isEmpty() && item.finishedList.contains(position)){
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    if(reversed){
                        controlsLayout.setVisibility(View.GONE);
                        selectButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        clearDefaultButton.setVisibility(View.VISIBLE);
                    }else{
                        controlsLayout.setVisibility(View.VISIBLE);
                        selectButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                        clearDefaultButton.setVisibility(View.GONE);
                    }
                }else{
                    if(item.playing) {
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }else
                    {
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);
                    }
                    if(reversed){
                        controlsLayout.setVisibility(View.GONE);
                        selectButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        clearDefaultButton.setVisibility(View.VISIBLE);
                    }else{
                        controlsLayout.setVisibility(View.GONE);
                        selectButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                        clearDefaultButton.setVisibility(View.GONE);
                    }
                }
                // Taken under the same lock as setMarksItems, so the remove button never reads a
                // list that is half rebuilt. It is shown only when this page's index is in
                // activeList.
                synchronized (lock) {
                    removeButton.setVisibility(View.GONE);
                    for (int i = 0; i < item.activeList.size(); ++i) {
                        if (((int) item.activeList.get(i)) == position) {
                            removeButton.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }

                // A record counts as liked when its selection.index appears anywhere in
                // selectedItems.
                boolean selected = false;
                for(int i = 0; i < selectedItems.size(); ++i){
                    if(((int)selectedItems.get(i)) == item.selection.index){
                        selected = true;
                        break;
                    }
                }
                likeAnimation.setSelected(selected);
                likeAnimation.pauseAnimation();
                likeAnimation.setMinAndMaxProgress(0.0f, 1.0f);
                likeAnimation.setSpeed(1.5f);
                // The resting frame encodes the like state: 0.5 for liked and 1.0 for not liked.
                // These match the ends of the ranges that the like click plays.
                likeAnimation.setProgress(selected ? 0.5f : 1.0f);


                String key;
                String fileName = "";
                Bitmap cachedBitmap = null;

                int defaultId = 0;

                // Page 0 uses the record's built-in drawable and keys the cache by its id. Later
                // pages key by the file name resolved for that page.
                if(position == 0) {
                    defaultId = item.drawableId;
                    key = String.valueOf(defaultId);
                }else {

                    // A new Selection carries this page's offset, so the resource name is resolved
                    // for this page while item.selection keeps its own offset.
                    Selection selection = new Selection(item.selection);
                    selection.offset = position;

                    fileName = PictureLoader.webpFileName(activity.getRingtoneResourceName(selection));

                    key = fileName;

                }

                if(bitmapCache != null) {
                    cachedBitmap = (Bitmap) bitmapCache.get(key);
                    if(cachedBitmap != null) {
                        pageImage.setImageBitmap(cachedBitmap);
                    }
                }

                // On a cache miss the page shows a fixed background color and the progress
                // animation until the loader delivers an image.
                if(cachedBitmap == null) {

                    pageImage.setBackgroundColor(Color.parseColor("#2A2A2A"));

                    ImageHolder holder = new ImageHolder();


                    holder.progress = progressAnimation;
                    holder.position = position;

                    // The ImageHolder tag carries the page position and the progress view, and
                    // both loaders receive the ImageView that holds it.
                    pageImage.setTag(holder);

                    progressAnimation.setVisibility(View.VISIBLE);

                    if (position == 0) {
                        // Both loaders receive the cache and the record's width and height.
                        BitmapLoaderFromResource.loadBitmap(activity, defaultId, pageImage, item.width, item.height, Bitmap.Config.RGB_565, bitmapCache);
                    } else {
                        PictureLoader.loadPicture(activity, fileName, pageImage, captionText, item.width, item.height, Bitmap.Config.RGB_565, bitmapCache, region);
                    }

                }else{
                    progressAnimation.setVisibility(View.GONE);
                }

                // The pending animation is visible while the record has any busy marker left from
                // setItemBusy.
                pendingAnimation.setVisibility(item.pendingList.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onClick(View view) {

                // blockId is the page index. resourceId is read from the record at click time, so
                // it reflects any renumbering done by a sort after the bind.
                int blockId = getAdapterPosition();
                int resourceId = item.resourceId;

                // Clicks are handled only for pages 0 to lastPage.
                if(blockId >= 0 && blockId <= item.lastPage) {

                    Selection selection = new Selection(item.selection);
                    selection.offset = blockId;

                    // The action codes follow the buttons: ringtone 0, contact 1, notification 2,
                    // alarm 3 and clear-default -1. Page 0 goes straight to the activity, and
                    // later pages are downloaded first through ringtoneSetter.
                    if(view.getId() == ringtoneButton.getId()) {
                        // The set-as buttons clear the chosen block on every record before they
                        // act. This hides the controls once an action has started.
                        setBlockSelected(resourceId, blockId, false);
                        if(selection.offset == 0){
                            activity.onItemSelected(selection, 0);
                        }
                        else {
                            ringtoneSetter.startDownloadAt(selection, 0, resourceId, ImageListController.this, region);
                        }
                        return;
                    }
                    if(view.getId() == alarmButton.getId()) {
                        setBlockSelected(resourceId, blockId, false);
                        // The alarm path also marks the record as not playing, cancels any
                        // playback download and stops current playback after it starts its own
                        // action.
                        setPlaying(resourceId,false);
                        if(selection.offset == 0) {
                            activity.onItemSelected(selection, 3);
                        }else {
                            ringtoneSetter.startDownloadAt(selection, 3, resourceId, ImageListController.this, region);
                        }
                        playbackHelper.cancelTask();
                        activity.stopPlayback();
                        return;
                    }
                    if(view.getId() == notificationButton.getId()) {
                        setBlockSelected(resourceId, blockId, false);
                        if(selection.offset == 0) {
                            activity.onItemSelected(selection, 2);
                        }else {
                            ringtoneSetter.startDownloadAt(selection, 2, resourceId, ImageListController.this, region);
                        }
                        return;
                    }
                    if(view.getId() == contactButton.getId()) {
                        setBlockSelected(resourceId, blockId, false);
                        if(selection.offset == 0) {
                            activity.onItemSelected(selection, 1);
                        }else {
                            ringtoneSetter.startDownloadAt(selection, 1, resourceId, ImageListController.this, region);
                        }
                        return;
                    }
                    // On page 0, play goes to onPlayRequested. Other pages stop current playback and
                    // play through downloadAndPlayWithAd.
                    if(view.getId() == playButton.getId()) {
                        if(selection.offset == 0){
                            playbackHelper.cancelTask();
                            activity.onPlayRequested(resourceId, selection);
                        }
                        else {
                            activity.stopPlayback();
                            activity.downloadAndPlayWithAd(resourceId, selection);
                        }
                        return;
                    }
                    if(view.getId() == pauseButton.getId()) {
                        setPlaying(resourceId,false);
                        playbackHelper.cancelTask();
                        activity.onPauseRequested(selection);
                        return;
                    }
                    if(view.getId() == selectButton.getId()) {
                        setBlockSelected(resourceId, blockId, true);
                        return;
                    }
                    if(view.getId() == searchButton.getId()) {
                        setBlockSelected(resourceId, blockId, false);
                        // Forwards the click to the activity's floating search button, so the same
                        // handler runs for both buttons.
                        activity.findViewById(R.id.searchButton).performClick();
                        return;
                    }
                    if(view.getId() == removeButton.getId()) {
                        activity.onRemoveRequested(selection);
                        return;
                    }
                    if(view.getId() == clearDefaultButton.getId()) {

                        if (selection.offset == 0) {
                            activity.onItemSelected(selection, -1);
                        } else {
                            ringtoneSetter.startDownloadAt(selection, -1, resourceId, ImageListController.this, region);
                        }
                        return;
                    }
                    if(view.getId() == likeAnimation.getId()){
                        if(view.isSelected()){
                            // The cast to Integer makes remove take out the value rather than the
                            // element at that position. The loop removes duplicates, so one unlike
                            // clears every entry for the index.
                            while(selectedItems.contains(selection.index))
                                selectedItems.remove((Integer) selection.index);

                            // Unliking plays the second half of the animation, from 0.5 to 1.0,
                            // and liking plays the first half, from 0.0 to 0.5. Each ends on the
                            // resting frame that bindPage sets.
                            likeAnimation.setMinAndMaxProgress(0.5f, 1.0f);
                        }else{
                            selectedItems.add(selection.index);

                            likeAnimation.setMinAndMaxProgress(0.0f, 0.5f);
                        }

                        // The selected state is taken from the list after the change, not just
                        // flipped, so the view matches what gets saved.
                        view.setSelected(selectedItems.contains(selection.index));
                        likeAnimation.removeAllAnimatorListeners();
                        // When the animation ends, the listener clears item.selected and rebinds
                        // every page, so the like state comes back from selectedItems. Older
                        // listeners are removed first so that only one runs.
                        likeAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                likeAnimation.removeAllAnimatorListeners();
                                item.selected = false;
                                ImageStripAdapter.this.notifyDataSetChanged();
                            }
                        });
                        likeAnimation.playAnimation();

                        // item.selected stays true while the animation plays. Changing the strip's
                        // page also clears it, in the row's scroll listener.
                        item.selected = true;
                        // The full liked list is saved after each change and then passed to the
                        // activity with the new state.
                        LikeListStorage.saveLikeList(activity.getApplicationContext(), selectedItems);

                        activity.onLikesChanged(selectedItems, view.isSelected());
                        return;
                    }
                }
            }
        }

        /**
         * Removes the like listener and pauses the animation, so a recycled view does not fire the
         * end callback for a record it no longer shows.
         */
        public void releaseViewHolder(ImageViewHolder holder){
            super.onViewRecycled(holder);

            holder.likeAnimation.removeAllAnimatorListeners();
            holder.likeAnimation.pauseAnimation();
        };

        @Override
        public int getItemCount() {
            // Pages 0 to lastPage inclusive. For example, lastPage 2 gives 3 pages.
            return item.lastPage + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindViewHolder((ImageViewHolder) holder, position);

        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            releaseViewHolder((ImageViewHolder) holder);
        }

        /**
         * Binds one page through ImageViewHolder.bindPage using the record this adapter was built
         * with.
         */
        public void bindViewHolder(ImageViewHolder holder, int position){
            holder.bindPage(item, position);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View itemView = inflater.inflate(R.layout.image_layout, parent, false);

            return new ImageViewHolder(itemView);
        }
    }
}
