/*
 * Binds a list of ChapterInfo rows into a RecyclerView. Each row is filled from the item itself,
 * from a per-adapter SparseArray of Verse lookups keyed by languageId, and from the shared
 * HighlightCache of Meaning entries, with VerseRepository queried on a cache miss. The Meaning
 * entry controls the italic title, the row background, the tint colours and the remark and
 * timestamp views. The optional state passed to setSearchState adds extra titles per row and
 * controls icon and overlay visibility. Title text is precomputed on a single-thread executor
 * until the adapter is detached; after that, text is set directly.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ColorIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import app.model.ChapterInfo;
import app.model.Meaning;
import app.model.Verse;

import app.core.AppHelper;
import app.core.HighlightCache;
import app.core.VerseRepository;

import app.ads.AlarmScheduler;
import app.ads.AppUtils;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

    /**
     * Held by reference, not copied. When null, getItemCount reports zero, so bindItem is never
     * reached.
     */
    private final ArrayList<ChapterInfo> items;
    private final Context context;
    private final AppHelper database;
    private final VerseRepository dataSource;
    /**
     * Fixed in the constructor from a string resource. When false, the example and note views are
     * hidden on every bind, whatever the remark.
     */
    private final boolean showExamples;
    /**
     * True only when the stored int "modType" is 2. A missing key reads as 1 and null prefs give
     * false. It recolours a row only together with a nonzero mark color.
     */
    private final boolean useAlternateColors;

    // Info looked up per language id, cached across binds
    private final SparseArray<Verse> categoryCache;

    /**
     * All three listeners are optional. A null one makes its click a no-op, and a long click then
     * returns false.
     */
    private ItemClickListener itemClickListener;
    private ItemLongClickListener longClickListener;
    private ActionClickListener actionListener;

    private Typeface typeface;
    /**
     * Filled once by loadColorSettings from the constructor. Nothing in this class reloads them
     * afterwards.
     */
    private int iconTint, accentColor, defaultBackground, textColor, highlightColor;


    // Listener interface to handle clicks from outside the adapter
    public interface ActionClickListener {
        /**
         * chapterId receives the row's number value, as passed by onActionClick.
         */
        void onClick(int position, int languageId, int chapterId, int categoryId);
    }
    public interface ItemClickListener {
        void onClick(int position, View view, ResultViewHolder holder);
    }

    public interface ItemLongClickListener {
        boolean onLongClick(int position, View view, ResultViewHolder holder);
    }
    public void setActionListener(ActionClickListener listener) {
        this.actionListener = listener;
    }

    /**
     * One worker thread, so text precomputations for titles and extra titles run one at a time in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Redraws a single row if the position is in range
    public void refreshItem(int position) {
        // Out-of-range positions are ignored rather than passed to notifyItemChanged.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    // Optional per-row extra titles, overlay view and display mode
    private ArrayList<ChapterInfo> images;
    private RelativeLayout overlay;
    private String mode;

    /**
     * Does not notify the RecyclerView, so the new state shows only on rows bound afterwards.
     * images is indexed by adapter position, parallel to items.
     */
    public void setSearchState(ArrayList<ChapterInfo> images, RelativeLayout overlay, String mode) {
        this.images = images;
        this.overlay = overlay;
        this.mode = mode;
    }

    // View holder refers to individual rows (entry list)
    public class ResultViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView titleView, extraTitleView;
        public TextView numberView, exampleView, extraView, categoryView, indexView,  subtitleView, noteView, labelView;
        public ImageView iconView;
        public ConstraintLayout container;
        /**
         * Bound values are kept on the holder so click and long-click handlers can read the row's
         * current data.
         */
        public CharSequence mainText;     // for the annotated display
        public String extraText;
        public int entryId, number, languageId, categoryId;

        public ResultViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById (ViewIds.title);
            indexView = itemView.findViewById (ViewIds.index);
            categoryView = itemView.findViewById(ViewIds.category);
            numberView = itemView.findViewById(ViewIds.number);
            extraView = itemView.findViewById(ViewIds.extra);
            exampleView = itemView.findViewById(ViewIds.example);
            iconView = itemView.findViewById(ViewIds.icon);
            container = itemView.findViewById(ViewIds.container);
            noteView = itemView.findViewById(ViewIds.note);
            extraTitleView = itemView.findViewById(ViewIds.extraTitle);

            labelView = itemView.findViewById(ViewIds.label);
            subtitleView = itemView.findViewById(ViewIds.subtitle);

            // accentColor is already set here, because the constructor runs loadColorSettings
            // before any holder can be created.
            if(exampleView != null) { exampleView.setBackgroundColor(accentColor); }
            // Registered once per holder. The position is resolved at click time, not at creation.
            itemView.setOnLongClickListener(view -> onItemLongClick(view));

        }

        // To handle long click events
        private boolean onItemLongClick(View view) {
            if (longClickListener != null) {
                // Read when the click happens, because the holder may have been rebound or removed
                // since it was created.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) { // Ensure the position is valid
                    return longClickListener.onLongClick(position, view, this);
                }
            }
            return false; // Return false if no listener or invalid position
        }
    }

    /**
     * Loads the typeface and colours and reads both display flags up front, so every later bind
     * uses these fixed values.
     */
    public ResultAdapter(Context context, ArrayList<ChapterInfo> data) {
        //initialize
        this.items = data;
        this.context = context;

        database = AppHelper.INSTANCE;
        dataSource = VerseRepository.INSTANCE;

        //initialize new fields
        this.categoryCache = new SparseArray<>();

        typeface = database.loadTypeface( this.context);
        loadColorSettings();

        SharedPreferences prefs = database.getPreferences(context.getApplicationContext());
        // Only the exact resource text "1" turns examples on. Any other value leaves them off.
        this.showExamples = context.getResources().getString(StringIds.showExamples).equals("1");
        this.useAlternateColors = prefs != null && prefs.getInt("modType", 1) == 2;


    }

    private void loadColorSettings() {
        iconTint = database.getThemeColor(context, "cfundiciViniese");
        accentColor = database.getThemeColor(context, "hhonrastFqob");

        // load the color resources
        defaultBackground = ContextCompat.getColor(this.context, ColorIds.defaultBackground);
        textColor = ContextCompat.getColor(this.context, ColorIds.text);
        highlightColor = ContextCompat.getColor(this.context, ColorIds.highlight);

    }

    // Represents the size of the list
    @Override
    public int getItemCount() {

        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Inflates the row layout from xml when needed
    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view = LayoutInflater.from(context).inflate(LayoutIds.resultItem, parent, false);
        return new ResultViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Shutdown lets already queued precomputations finish. Because the executor field is
        // final, it stays shut, and every later bind takes the direct setText branch.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    // Binds the row at the given position
    public void bindItem(ResultViewHolder holder, int position) {

        // --- 1. DATA FETCH ---
        ChapterInfo item = items.get(position);
        // A null item skips binding entirely.
        if (item == null) return;

        int categoryId = item.getVerse();
        int languageId = item.getBook();
        int number = item.getChapter();

        // Apply data to Holder / Object
        holder.entryId = item.getId();

        holder.extraText = item.getExtraText();
        // Spanned text wins over plain text when present.
        holder.mainText = item.getSpannedText() != null ? item.getSpannedText() : item.getText();
        holder.languageId = languageId;
        holder.categoryId = categoryId;
        holder.number = number;

        // In search mode hide the icon and example views
        if (mode != null && mode.equals("Search")) {
            holder.iconView.setVisibility(View.GONE);
            holder.exampleView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
        }

        // Only found Verse values are stored, so an unknown languageId is looked up in the
        // repository again on every bind.
        Verse verse = categoryCache.get(languageId);
        if (verse == null) {
            verse = dataSource.getBookInfoByNumber(this.context, languageId);

            // Store in SparseArray if found
            if (verse != null) {
                categoryCache.put(languageId, verse);
            }
        }

        // get the id and name into the local variables
        String localeText;
        int categoryNameId;

        // With no Verse, the click handler gets categoryNameId 1 and an empty name.
        if (verse != null) {
            categoryNameId = verse.getIndex();
            localeText = verse.getName();
        } else {
            categoryNameId = 1;
            localeText = "";
        }

        // Look up the entry in the cache first, then in the repository
        Meaning entry;
        HighlightCache cache = HighlightCache.INSTANCE;

        // HighlightCache is keyed by the triple (languageId, number, categoryId). Null results are
        // not cached, so a row without an entry queries the repository each time it binds.
        if(cache.contains(languageId, number, categoryId)) { entry = cache.get(languageId, number, categoryId); }
        else {
            entry = dataSource.getVerseFlags(languageId, number, categoryId);
            if(entry != null) { cache.put(languageId, number, categoryId, entry); }
        }

        // Defaults for a row without an entry: normal title, default background, no remark and an
        // empty timestamp.
        boolean hasAddedData = false;
        String remark = "";
        int markColor = 0;
        String timestamp = "";

        if (entry != null) {
            hasAddedData = entry.isFavorite();
            markColor = entry.getColor();
            remark = entry.getRemark();
            if (remark == null) remark = "";
            timestamp = entry.getDate();
        }

        // The typeface is set before the text is precomputed below, so the metrics params read
        // from the view already include this style.
        if(hasAddedData){
            holder.titleView.setTypeface(typeface, Typeface.ITALIC);
        } else {
            holder.titleView.setTypeface(typeface, Typeface.NORMAL);
        }

        // getTextFuture lays the text out on the executor with the view's current metrics. If it
        // or setTextFuture throws, the catch falls back to plain setText.
        if (executor != null && !executor.isShutdown()) {
            try {
                holder.titleView.setTextFuture(
                        PrecomputedTextCompat.getTextFuture(
                                holder.mainText,
                                TextViewCompat.getTextMetricsParams(holder.titleView),
                                executor
                        )
                );
            } catch (Exception e) {
                // Fallback logic if needed
                holder.titleView.setText(holder.mainText);
            }
        } else {
            holder.titleView.setText(holder.mainText);
        }

        // NUMBER
        holder.numberView.setText(String.valueOf(categoryId));

        // NAME
        holder.categoryView.setText(localeText);

        // INDEX
        holder.indexView.setText(String.format("%s:", number));

        // EXTRA TITLE VIEW (supplementary text)
        if(images != null && position < images.size()){
            if(images.get(position).getExtraText() != null){
                // make it visible
                holder.extraTitleView.setVisibility(View.VISIBLE);

                String extraTitle= images.get(position).getExtraText();
                if (executor != null && !executor.isShutdown()) {
                    try {
                        holder.extraTitleView.setTextFuture(
                                PrecomputedTextCompat.getTextFuture(
                                        extraTitle,
                                        TextViewCompat.getTextMetricsParams(holder.extraTitleView),
                                        executor
                                )
                        );
                    } catch (Exception e) {
                        holder.extraTitleView.setText(extraTitle);
                    }
                } else {
                    holder.extraTitleView.setText(extraTitle);
                }

            } else {
                // clear the text
                holder.extraTitleView.setText("");
            }
        } else {
            holder.extraTitleView.setText("");
        }

        // BACKGROUND COLOR from the entry's color index
        if(markColor != 0 ){
            holder.itemView.setBackgroundColor(AppUtils.INSTANCE.getCachedColorId(this.context, AppUtils.INSTANCE.getColorKeyByIndex(markColor)));
        } else {
            // SET BACKGROUND COLOR to DEFAULT
            holder.itemView.setBackgroundColor(defaultBackground);
        }


        // ICON COLOR SETTING
        if(markColor != 0 && useAlternateColors) {
            holder.iconView.setColorFilter(this.highlightColor);
            holder.indexView.setTextColor(this.highlightColor);
            holder.numberView.setTextColor(this.highlightColor);
            holder.categoryView.setTextColor(this.highlightColor);
        } else {
            holder.iconView.setColorFilter(iconTint);
            holder.indexView.setTextColor(this.textColor);
            holder.numberView.setTextColor(this.textColor);
            holder.categoryView.setTextColor(this.textColor);
        }
        // CUSTOM EXAMPLE VIEW (for a row with a remark)
        if(showExamples) {

            // remark is never null here, because a null remark was replaced by "" above.
            if (!remark.isEmpty()) {

                holder.exampleView.setVisibility(View.VISIBLE);
                holder.exampleView.setText(remark);

                // in note mode show the timestamp
                if (mode != null && mode.equals("Note")) {
                    holder.noteView.setVisibility(View.VISIBLE);

                    AlarmScheduler date = AlarmScheduler.INSTANCE;
                    CharSequence formated_date = "(" + date.formatDate(String.valueOf(timestamp)) + ")";
                    holder.noteView.setText(formated_date);
                } else {
                    holder.noteView.setVisibility(View.GONE);
                }

            } else {
                holder.exampleView.setVisibility(View.GONE);
                holder.noteView.setVisibility(View.GONE);
            }

        } else {
            holder.exampleView.setVisibility(View.GONE);
            holder.noteView.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so the lambdas capture this row's current ids and
        // name rather than those of a previous item.
        holder.exampleView.setOnClickListener(view ->
                onActionClick(holder, languageId, number, categoryId, view));


        holder.itemView.setOnClickListener(view -> onResultClick(holder, localeText, number, categoryNameId, categoryId, view));
        holder.iconView.setOnClickListener(view -> onIconClick(holder, view));

        // outside search mode the overlay is hidden
        if(mode != null && !mode.equals("Search")) {
            if(overlay != null){ overlay.setVisibility(View.INVISIBLE); }
        }

        // Labels use the bold italic style, and body views use the plain typeface. Each view is
        // null-checked because the holder's lookups may find nothing.
        if (holder.numberView != null) {
            holder.numberView.setTypeface(typeface, Typeface.BOLD_ITALIC);
        }

        if (holder.categoryView != null) {
            holder.categoryView.setTypeface(typeface, Typeface.BOLD_ITALIC);
        }

        if (holder.indexView != null) {
            holder.indexView.setTypeface(typeface, Typeface.BOLD_ITALIC);
        }

        if (holder.labelView != null) {
            holder.labelView.setTypeface(typeface, Typeface.BOLD_ITALIC);
        }

        if (holder.extraView != null) {
            holder.extraView.setTypeface(typeface);
        }

        if (holder.exampleView != null) {
            holder.exampleView.setTypeface(typeface);
        }

        if (holder.subtitleView != null) {
            holder.subtitleView.setTypeface(typeface);
        }

        if (holder.noteView != null) {
            holder.noteView.setTypeface(typeface);
        }

        // The italic style is applied here, after the extra title's precomputation has already
        // started.
        if (holder.extraTitleView != null) {
            holder.extraTitleView.setTypeface(typeface, Typeface.ITALIC);
        }

    }

    /**
     * Replaces the typeface and redraws all rows.
     * @param tf, typeface
     */
    public void setTypeface(Typeface tf){
        // notifyDataSetChanged rebinds every visible row, and each bind applies the new typeface
        // to all views.
        typeface = tf;
        notifyDataSetChanged();
    }

    private void onActionClick(ResultViewHolder holder, int languageId, int number, int categoryId, View view) {
        if (actionListener != null) {
            // The position is read when the click happens; number is passed in the chapterId slot
            // of ActionClickListener.
            actionListener.onClick(holder.getBindingAdapterPosition(), languageId, number, categoryId);
        }
    }

    private void onResultClick(ResultViewHolder holder, String localeText, int number, int categoryNameId, int categoryId, View view) {
        // A holder that is no longer bound reports NO_POSITION, and such clicks are dropped.
        int adapterPosition = holder.getBindingAdapterPosition();

        // ignore clicks on rows no longer bound
        if(adapterPosition != RecyclerView.NO_POSITION) {
            // The chapter count is looked up by categoryNameId at click time. The constant 0 and
            // the current mode are passed straight through to AppHelper.
            database.openResult(context, localeText, number, categoryNameId, categoryId, dataSource.getChapterCount(context, categoryNameId), 0, mode);
        }
    }

    // Forwards clicks on the icon view to the attached listener
    private void onIconClick(ResultViewHolder holder, View view) {

        // As with the row click, a NO_POSITION holder is ignored, and a null listener also makes
        // the click a no-op.
        int adapterPosition = holder.getBindingAdapterPosition();

        if(adapterPosition != RecyclerView.NO_POSITION) {

            if (itemClickListener != null) {
                itemClickListener.onClick(adapterPosition, view, holder);
            }
        }
    }

    /**
     * Stored for the holders' long-click handler, which reads it at click time, so it can be set
     * after rows exist.
     */
    public void setLongClickListener(ItemLongClickListener listener) {
        this.longClickListener = listener;
    }

}
