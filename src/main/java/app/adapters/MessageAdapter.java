/*
 * Binds a list of ChapterInfo entries into RecyclerView rows, each with a number, body text, and
 * optional note, header, extra, tag, label and footer. Colors and feature flags load once in the
 * constructor. configure, setNotes and the listener setters store display options that bindRow
 * reads on every bind. bindRow copies the entry into ViewHolder fields, indents the body by a
 * measured digit width, then sets visibility and colors, precomputing text on a single background
 * executor until onDetachedFromRecyclerView shuts it down. ViewHolder routes clicks to the
 * listener interfaces through the adapter's static accessors.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.LayoutIds;
import app.StringIds;
import app.ColorIds;
import app.ViewIds;

import app.ads.AppUtils;
import app.core.AppHelper;
import app.core.HighlightCache;
import app.core.LinkClickHandler;

import app.model.ChapterInfo;

import reina.valera.gratis1909.ApartRecibio;

public class MessageAdapter extends RecyclerView.Adapter {

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final Context context;
    private final Activity activity;

    /**
     * This is a single worker thread for PrecomputedTextCompat futures. Once it is shut down it is
     * never replaced, so every later bind sets text synchronously.
     */
    @Nullable private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * These are template drawables tinted with dividerColor. Each bind hands a view a mutated
     * copy, so tag and label views never share one drawable's state.
     */
    private final android.graphics.drawable.GradientDrawable tagBackground, noteBackground;

    /**
     * The three digit widths are pixel widths that already include baseIndent and gapWidth. They
     * stay 0 until measureNumberWidths succeeds.
     */
    private int backgroundColor, textColor, linkColor,
        selectedColor, secondaryTextColor, dividerColor,
        oneDigitWidth, twoDigitWidth, threeDigitWidth,baseIndent,
        hangingIndent, gapWidth;

    /**
     * tagsEnabled, extrasEnabled and headersEnabled come from string resources in loadPreferences.
     * The show* flags and selectionEnabled come from configure, and selectionEnabled also from
     * setSelectionEnabled. Each visible part needs both its resource flag and its show flag.
     */
    private boolean tagsEnabled, extrasEnabled, showTags, showNumbers, showExtras, showNotes, headersEnabled, selectionEnabled;
    private CharSequence labelText, footerText;
    /**
     * selectedRow is compared with each entry's own number, not with the adapter position. The
     * highlight applies when selectionMode is 1 or when filter equals "Search".
     */
    private int colorMode, selectedRow, selectionMode;
    private String filter;
    /**
     * A null rows list yields zero items. notes is looked up by entry number minus one, not by
     * position.
     */
    @Nullable private ArrayList<ChapterInfo> rows;
    @Nullable private ArrayList<ChapterInfo> notes;
    /**
     * Set once widths are measured from a holder's paint; setTypeface clears it so the next
     * created or bound holder measures again.
     */
    private boolean widthsMeasured = false;

    private RowClickListener rowClickListener;
    private RowActionListener rowActionListener;
    private LinkClickListener linkListener;
    private HeaderClickListener headerListener;
    private LinkLongClickListener contextListener;
    private RowLongClickFilter rowFilter;
    private ScrollListener scrollListener;
    private Typeface typeface;

    /**
     * loadPreferences must run before the two backgrounds are tinted, because it is what sets
     * dividerColor. The typeface loaded here can later be replaced through setTypeface.
     */
    public MessageAdapter(Context context, Activity activity, @Nullable ArrayList<ChapterInfo> rows) {
        this.context = context;
        this.activity = activity;
        this.rows = rows;
        this.typeface = appHelper.loadTypeface(context);

        loadPreferences();
        LinkClickHandler.getInstance().attach(context, activity);
        tagBackground = appHelper.createBackground(context);
        noteBackground = appHelper.createBackground(context);
        tagBackground.setColor(dividerColor);
        noteBackground.setColor(dividerColor);
    }

    /**
     * Widths are measured from a holder made in onCreateViewHolder or bound in bindRow while the
     * flag is unset. A null paint leaves the flag unset and the next holder tries
     * again.
     */
    private void measureNumberWidths(TextView numberView) {
        if (!widthsMeasured && numberView != null) {
            Paint paint = numberView.getPaint();
            if (paint != null) {
                // Fake bold is switched on before measuring so the widths reflect bolded digits,
                // matching the BOLD style applyTypeface gives numberView. The flag stays set on
                // that view's paint afterwards.
                paint.setFakeBoldText(true);
                // Worked example: if "0" measures 18px and dpToPx turns 24dp and 6dp into 72 and
                // 18, then oneDigitWidth is 18 + 72 + 18 = 108. The two- and three-digit widths
                // work the same way with "00" and "000".
                oneDigitWidth = ((int) paint.measureText("0")) + baseIndent + gapWidth;
                twoDigitWidth = ((int) paint.measureText("00")) + baseIndent + gapWidth;
                threeDigitWidth = ((int) paint.measureText("000")) + baseIndent + gapWidth;
                widthsMeasured = true;
            }
        }
    }

    /**
     * These static accessors let ViewHolder read the adapter's private fields. Each returns the
     * field as stored, possibly null, and every listener lookup in ViewHolder checks for null
     * before calling it.
     */
    static int getLinkColor(MessageAdapter adapter) {
        return adapter.linkColor;
    }

    static LinkLongClickListener getItemClickListener(MessageAdapter adapter) {
        return adapter.contextListener;
    }

    static int getDividerColor(MessageAdapter adapter) {
        return adapter.dividerColor;
    }

    static RowLongClickFilter getItemLongClickListener(MessageAdapter adapter) {
        return adapter.rowFilter;
    }

    static Activity getContextMenuHost(MessageAdapter adapter) {
        return adapter.activity;
    }

    static LinkClickListener getLinkClickListener(MessageAdapter adapter) {
        return adapter.linkListener;
    }

    static Typeface getTypeface(MessageAdapter adapter) {
        return adapter.typeface;
    }

    static ScrollListener getHeaderClickListener(MessageAdapter adapter) {
        return adapter.scrollListener;
    }

    static RowClickListener getRowClickListener(MessageAdapter adapter) {
        return adapter.rowClickListener;
    }

    static RowActionListener getRowLongClickListener(MessageAdapter adapter) {
        return adapter.rowActionListener;
    }

    static HeaderClickListener getLinkLongClickListener(MessageAdapter adapter) {
        return adapter.headerListener;
    }

    /**
     * Link and divider colors come from color preferences and the other colors from color
     * resources. Each feature flag is on only when its string resource is exactly "1".
     */
    private void loadPreferences() {

        linkColor = appHelper.getColorPref(context, "cfundiciViniese");
        dividerColor = appHelper.getColorPref(context, "hhonrastFqob");

        backgroundColor = ContextCompat.getColor(context, ColorIds.background);
        textColor = ContextCompat.getColor(context, ColorIds.text);
        selectedColor = ContextCompat.getColor(context, ColorIds.selected);
        secondaryTextColor = ContextCompat.getColor(context, ColorIds.secondaryText);

        extrasEnabled = context.getString(StringIds.extrasEnabled).equals("1");
        tagsEnabled = context.getString(StringIds.tagsEnabled).equals("1");
        headersEnabled = context.getString(StringIds.headersEnabled).equals("1");

        // The indents are converted from dp once, here. measureNumberWidths later adds baseIndent
        // and gapWidth to each measured digit width.
        baseIndent = appHelper.dpToPx(context, 24.0f);
        hangingIndent = appHelper.dpToPx(context, 10f);
        gapWidth = appHelper.dpToPx(context,6f);
    }

    public void setHeaderListener(HeaderClickListener listener) {
        this.headerListener = listener;
    }

    public void setLinkListener(LinkClickListener listener) {
        this.linkListener = listener;
    }

    /**
     * Clearing widthsMeasured before notifyDataSetChanged makes the next bind re-measure the
     * digits in the new font. Otherwise indents would keep widths measured in the old font.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        widthsMeasured = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    public void setRowClickListener(RowClickListener listener) {
        this.rowClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates this adapter's ViewHolder, so the cast holds for
        // every holder this adapter made.
        bindRow((ViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After shutdown, every precompute branch in bindRow falls back to a plain setText. Tasks
        // already queued still run, following ExecutorService shutdown rules.
        if(executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setContextListener(LinkLongClickListener listener) {
        this.contextListener = listener;
    }

    /**
     * row is an entry number starting at 1, and position is row - 1. For example, row 5 updates
     * HighlightCache for row 5 and rebinds position 4. Rows outside 1..getItemCount() are ignored
     * completely, cache update included. A null chapterInfo only triggers the rebind.
     */
    public void refreshItem(int row, @Nullable ChapterInfo chapterInfo) {
        if(row - 1 >= 0 && row - 1 < getItemCount()) {
            if(chapterInfo != null) {
                HighlightCache.INSTANCE.update(chapterInfo.getBook(),
                                                chapterInfo.getChapter(),
                                                row,
                                                chapterInfo.getColorIndex(),
                                                chapterInfo.isBold(),
                                                 chapterInfo.getTag(),
                    chapterInfo.getSecondaryTag());
            }

            notifyItemChanged(row - 1);
        }
    }
    /**
     * Stores display options only and triggers no rebind. Rows that are already bound keep their
     * old look until they are bound again.
     */
    public void configure(boolean showExtras, boolean showTags, boolean showNumbers, boolean showNotes,
                          int selectionMode, int selectedRow, int colorMode, String filter, boolean selectionEnabled, CharSequence labelText, CharSequence footerText) {
        this.showExtras = showExtras;
        this.showTags = showTags;
        this.showNumbers = showNumbers;
        this.showNotes = showNotes;
        this.selectionMode = selectionMode;
        this.selectedRow = selectedRow;
        this.colorMode = colorMode;
        this.filter = filter;
        this.selectionEnabled = selectionEnabled;
        this.labelText = labelText;
        this.footerText = footerText;
    }

    public void setRowLongClickListener(RowActionListener listener) {
        this.rowActionListener = listener;
    }

    /**
     * Public so callers can rebind a holder directly. A null list, a position past the end, or a
     * null entry returns early and leaves the holder untouched.
     */
    public void bindRow(ViewHolder holder, int position) {

        if (rows == null || position >= rows.size()) return;

        ChapterInfo entry = rows.get(position);
        if (entry == null) return;

        // The typeface is applied before measuring so that, after setTypeface resets the flag,
        // widths are measured in the new font.
        holder.applyTypeface(typeface);
        measureNumberWidths(holder.numberView);

        int number = entry.getNumber();

        String numberText = String.valueOf(number);
        holder.numberView.setText(numberText);

        // Spanned text is preferred over plain text when both exist.
        CharSequence text = entry.getSpannedText() != null ? entry.getSpannedText() : entry.getText();

        // The entry is copied into the holder so that click listeners can read the row's data
        // straight from the ViewHolder.
        holder.book = entry.getBook();
        holder.chapter = entry.getChapter();
        holder.number = entry.getNumber();
        holder.note = entry.getNote();
        holder.colorIndex = entry.getColorIndex();
        holder.bold = entry.isBold();
        holder.tag = entry.getTag();
        holder.secondaryTag = entry.getSecondaryTag();
        holder.label = entry.getLabel();
        holder.extra = entry.getExtra();
        holder.header = entry.getHeader();

        if (text != null) {

            int indent;

            // Digit count picks the indent. For example, number 7 uses oneDigitWidth and 42 uses
            // twoDigitWidth. Anything from 100 up, including four-digit numbers, uses
            // threeDigitWidth.
            if (showNumbers) {

                if (number < 10) {
                    indent = oneDigitWidth;
                } else if (number < 100) {
                    indent = twoDigitWidth;
                } else {
                    indent = threeDigitWidth;
                }
            } else {
                // With numbers hidden, the indent is only baseIndent plus gapWidth, because no
                // digit width is added.
                indent = baseIndent + gapWidth;
            }

            SpannableString spannable = new SpannableString(text);
            // LeadingMarginSpan.Standard indents the first line by indent, leaving room for the
            // number beside it. Wrapped lines get only hangingIndent.
            spannable.setSpan(new LeadingMarginSpan.Standard(indent, hangingIndent), 0, spannable.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The entry's bold flag selects the ITALIC style for the body text; otherwise the
            // style is NORMAL.
            if (holder.bold) {
                holder.textView.setTypeface(typeface, Typeface.ITALIC);
            } else {
                holder.textView.setTypeface(typeface, Typeface.NORMAL);
            }


             // The future is computed on the executor and resolved when the view measures. Any
             // exception thrown while building it falls back to a synchronous setText.
             if (executor != null && !executor.isShutdown()) {
                     try {
                         holder.textView.setTextFuture(PrecomputedTextCompat.getTextFuture(spannable,TextViewCompat.getTextMetricsParams(holder.textView), executor));
                     } catch (Exception e) {
                         holder.textView.setText(spannable);
                     }
             } else {
                     holder.textView.setText(spannable);
             }
        } else {
                // When the entry has no text, the entry's own note is shown in the body view
                // instead.
                holder.textView.setText(entry.getNote());
             }


        int rowNum = holder.number;
        int chapter = holder.chapter;
        int colorIndex = holder.colorIndex;

        holder.iconView.setColorFilter(linkColor);

        // notePreview stays empty unless a matching note is found. It is saved as secondaryNote
        // and passed to RowActionListener.onRowAction.
        String notePreview = "";


        // Example: entry number 3 reads notes.get(2), and that note is used only if its own number
        // is also 3 and its note is non-empty.
        if(notes != null && rowNum - 1 < notes.size()) {
            try {
                ChapterInfo noteEntry = notes.get(rowNum - 1);
                if (noteEntry != null && noteEntry.getNumber() == rowNum
                        && noteEntry.getNote() != null && !noteEntry.getNote().isEmpty()) {
                    notePreview = noteEntry.getNote();

                holder.noteView.setVisibility(View.VISIBLE);

                if (executor != null && !executor.isShutdown()) {
                    try {
                        holder.noteView.setTextFuture(PrecomputedTextCompat.getTextFuture(notePreview,TextViewCompat.getTextMetricsParams(holder.noteView), executor));
                    } catch (Exception e) {
                        holder.noteView.setText(notePreview);
                    }
                } else {
                    holder.noteView.setText(notePreview);


                }
                } else {
                    // Hiding and clearing the note stops a recycled holder from showing the
                    // previous row's note.
                    holder.noteView.setVisibility(View.GONE);
                    holder.noteView.setText("");
                }

            } catch (Exception ex) {

                // A failed lookup is reported to Crashlytics, and noteView keeps whatever state it
                // had before this bind.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

        } else {
            holder.noteView.setVisibility(View.GONE);
            holder.noteView.setText("");

        }

        holder.secondaryNote = notePreview;

        // The header shows only when the resource flag is on and the entry has a non-empty header.
        // In every other case it is GONE.
        if(headersEnabled){

            String header = holder.header;
            if (header != null && !header.isEmpty()) {
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setText(header);
            } else holder.headerView.setVisibility(View.GONE);
            } else {
                holder.headerView.setVisibility(View.GONE);
        }

            // Extras, label and footer all need both extrasEnabled from resources and showExtras
            // from configure. Otherwise all three are hidden.
            if (extrasEnabled && showExtras) {


                CharSequence cleaned = holder.extra;

                if (cleaned != null && cleaned.length() > 0) {

                 if (executor != null && !executor.isShutdown()) {
                            try {
                                holder.extraView.setTextFuture(PrecomputedTextCompat.getTextFuture(cleaned,TextViewCompat.getTextMetricsParams(holder.extraView), executor));
                            } catch (Exception e) {
                                holder.extraView.setText(cleaned);
                            }
                    } else {
                        holder.extraView.setText(cleaned);
                    }

                    holder.extraView.setVisibility(View.VISIBLE);
                } else {

                    holder.extraView.setVisibility(View.GONE);

                }

                // The label appears only on entry 1 of chapter 1.
                if(labelText != null && labelText.length() > 0 && chapter == 1 && rowNum == 1) {

                        if (executor != null && !executor.isShutdown()) {
                             try {
                                holder.labelView.setTextFuture(PrecomputedTextCompat.getTextFuture(labelText,TextViewCompat.getTextMetricsParams(holder.labelView), executor));
                                } catch (Exception e) {
                                holder.labelView.setText(labelText);
                                 }
                            } else {
                              holder.labelView.setText(labelText);
                        }

                    holder.labelView.setBackground(noteBackground.getConstantState().newDrawable().mutate());

                    // When selection is enabled, the label's visibility is not touched here and
                    // stays as it was.
                    if(!selectionEnabled) {
                        holder.labelView.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.labelView.setVisibility(View.GONE);
                }


                // The footer is bound on entry 1 of every chapter. Its visibility follows the same
                // selectionEnabled rule as the label.
                if(footerText != null && footerText.length() > 0 && rowNum == 1) {

                        if (executor != null && !executor.isShutdown()) {
                            try {
                            holder.footerView.setTextFuture(PrecomputedTextCompat.getTextFuture(footerText,TextViewCompat.getTextMetricsParams(holder.footerView), executor));
                            } catch (Exception e) {
                            holder.footerView.setText(footerText);
                            }
                        } else {
                            holder.footerView.setText(footerText);
                        }

                    if(!selectionEnabled) {
                        holder.footerView.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.footerView.setVisibility(View.GONE);
                }
            } else {


                holder.extraView.setVisibility(View.GONE);
                holder.footerView.setVisibility(View.GONE);
                holder.labelView.setVisibility(View.GONE);
            }
           // Since && binds tighter than ||, this reads as (selectionMode 1 and selected row and
           // uncolored) or (filter "Search" and selected row and uncolored). A row with a nonzero
           // colorIndex never gets the selection look.
           if (selectionMode == 1 && rowNum == selectedRow && colorIndex == 0 ||
                    filter != null && filter.equals("Search") && rowNum == selectedRow && colorIndex == 0) {
                // The selected row inverts the palette: a link-colored background with text drawn
                // in the background color.
                holder.itemView.setBackgroundColor(linkColor);
                holder.textView.setTextColor(backgroundColor);
                holder.numberView.setTextColor(selectedColor);
                holder.iconView.setColorFilter(selectedColor);
                holder.headerView.setTextColor(selectedColor);

                // Note text color is set only when a notes list exists.
                if (notes != null) {
                    holder.noteView.setTextColor(backgroundColor);

                }

            } else {
                // Default styling
                holder.itemView.setBackgroundColor(backgroundColor);
                holder.textView.setTextColor(textColor);
                holder.numberView.setTextColor(linkColor);
                holder.iconView.setColorFilter(linkColor);
                holder.headerView.setTextColor(secondaryTextColor);

                if (notes != null) {
                    holder.noteView.setTextColor(textColor);
                }

                // For a colored row, the background color is looked up through appUtils from
                // colorIndex. colorMode 2 also switches the number, icon and header to
                // selectedColor.
                if (colorIndex != 0) {
                    holder.itemView.setBackgroundColor(appUtils.getCachedColorId(context,appUtils.getColorKeyByIndex(colorIndex)));

                    if (colorMode == 2) {
                        holder.headerView.setTextColor(selectedColor);
                        holder.iconView.setColorFilter(selectedColor);
                        holder.numberView.setTextColor(selectedColor);

                    }
                }
            }


            // The tag needs both tagsEnabled and showTags plus a non-empty tag. When shown, it
            // gets its own mutated copy of the tag background.
            if (tagsEnabled && showTags) {
                String tag = holder.tag;
                if(tag != null && !tag.isEmpty())  {
                    holder.tagView.setVisibility(View.VISIBLE);
                    holder.tagView.setText(tag);
                    holder.tagView.setBackground(tagBackground.getConstantState().newDrawable().mutate());
                } else {
                    holder.tagView.setVisibility(View.GONE);
                }
            } else {
                holder.tagView.setVisibility(View.GONE);
            }

            // INVISIBLE, unlike GONE, keeps the number's space in the layout.
            if(!showNumbers) {
                holder.numberView.setVisibility(View.INVISIBLE);
            } else holder.numberView.setVisibility(View.VISIBLE);

            // When showNotes is false and ApartRecibio.hasSecondaryRealm is set, this hides the
            // note even if it was made visible earlier in this bind.
            if(!showNotes && ApartRecibio.hasSecondaryRealm) {
                holder.noteView.setVisibility(View.GONE);
            }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.messageRow, parent, false);
        // The ViewHolder constructor applies the adapter typeface before the measurement below, so
        // the widths match the current font.
        ViewHolder holder = new ViewHolder(view);

        // Force number widths immediately
        measureNumberWidths(holder.numberView);

        return holder;
    }

    /**
     * Only stores the list; already bound rows pick up the new notes on their next bind.
     */
    public void setNotes(@Nullable ArrayList<ChapterInfo> notes) {
        this.notes = notes;
    }

    public void setRowLongClickFilter(RowLongClickFilter listener) {
        this.rowFilter = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }



    /**
     * Caches the row's views and a copy of the bound entry's fields. Every listener receives this
     * holder or its fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView textView;
        public TextView numberView;
        public ImageView iconView;
        public ConstraintLayout rowLayout;
        public AppCompatTextView footerView;
        public AppCompatTextView labelView;
        public AppCompatTextView extraView;
        public TextView tagView;
        public TextView headerView;
        public AppCompatTextView noteView;
        /**
         * The typeface last applied by applyTypeface, used to skip redundant work when the same
         * typeface comes in again.
         */
        private Typeface typeface;
        public int book;
        public int chapter;
        public int number;
        public String note;
        public int colorIndex;
        public boolean bold;
        public CharSequence extra;
        public String tag;
        /**
         * The note preview found in the notes list, as distinct from note, which is the entry's
         * own note.
         */
        public String secondaryNote;
        public String secondaryTag;
        public String header;
        public String label;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(ViewIds.text);
            numberView = itemView.findViewById(ViewIds.number);
            extraView = itemView.findViewById(ViewIds.extra);
            tagView = itemView.findViewById(ViewIds.tag);
            headerView = itemView.findViewById(ViewIds.header);
            iconView = itemView.findViewById(ViewIds.icon);
            rowLayout = itemView.findViewById(ViewIds.rowLayout);
            footerView = itemView.findViewById(ViewIds.footer);
            labelView = itemView.findViewById(ViewIds.label);
            noteView = itemView.findViewById(ViewIds.note);

            // The link movement method and link color make clickable spans in the extra, footer
            // and label respond to taps.
            if(extraView != null) {
                extraView.setMovementMethod(LinkClickHandler.getInstance());
                extraView.setLinkTextColor(getLinkColor(MessageAdapter.this));
            }
            if(footerView != null) {
                footerView.setMovementMethod(LinkClickHandler.getInstance());
                footerView.setLinkTextColor(getLinkColor(MessageAdapter.this));
            }

            if(labelView != null) {
                labelView.setMovementMethod(LinkClickHandler.getInstance());
                labelView.setLinkTextColor(getLinkColor(MessageAdapter.this));
            }
            if(tagView != null) {
                // This solid divider background is replaced by a copy of tagBackground whenever
                // bindRow shows a tag.
                tagView.setBackgroundColor(getDividerColor(MessageAdapter.this));
            }
            // The activity, when present, gets a context menu registration for the whole row.
            if(getContextMenuHost(MessageAdapter.this) != null)
                getContextMenuHost(MessageAdapter.this).registerForContextMenu(itemView);

            // Row tap goes to RowClickListener and row long-press to RowLongClickFilter. Icon tap
            // goes to LinkClickListener and tag tap to ScrollListener. Note tap and note
            // long-press go to RowActionListener. Extra long-press goes to LinkLongClickListener,
            // and label and footer long-press go to HeaderClickListener.
            itemView.setOnClickListener(v -> onItemClick(v));

            itemView.setOnLongClickListener(v -> onItemLongClick(v));

            if(iconView != null) {
                iconView.setOnClickListener(v -> onLinkClick(v));
            }
            if(tagView  != null) {
                tagView.setOnClickListener(v -> onHeaderClick(v));
            }
            if(noteView  != null) {
                noteView.setOnClickListener(v -> onRowAction(v));
                noteView .setOnLongClickListener(v -> onRowLongClick(v));
            }
            if(extraView  != null) {
                extraView.setOnLongClickListener(v -> onLinkLongClick(v));
            }
            if(labelView != null) {
                labelView.setOnLongClickListener(v -> onHeaderLongClick(v));
            }
            if(footerView  != null) {
                footerView.setOnLongClickListener(v -> onHeaderLongClickFalse(v));
            }

            applyTypeface(getTypeface(MessageAdapter.this));
        }

        private void onItemClick(View view) {
           if(getRowClickListener(MessageAdapter.this) != null) {
               // NO_POSITION is returned while the holder is not bound to a position, for example
               // during removal; such taps are dropped.
               int position = getBindingAdapterPosition();
               if(position != RecyclerView.NO_POSITION) {
                   getRowClickListener(MessageAdapter.this).onRowClick(position,view,this);
               }
           }
        }

        /**
         * Returning false when no listener handles the press lets the long-press go on to default
         * handling such as the registered context menu.
         */
        private boolean onItemLongClick(View view) {
            if (getItemLongClickListener(MessageAdapter.this) != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    return getItemLongClickListener(MessageAdapter.this).onRowLongClick(position ,view,this);
                }
            }
            return false;
        }

        private void onLinkClick(View view) {
            if(getLinkClickListener(MessageAdapter.this) != null) {
                getLinkClickListener(MessageAdapter.this).onLinkClick(view,this);
            }
        }

        /**
         * A tag tap sends the bound entry's book, chapter and number to ScrollListener.onScrolled.
         */
        private void onHeaderClick(View view) {
            if(getHeaderClickListener(MessageAdapter.this) != null) {
                getHeaderClickListener(MessageAdapter.this).onScrolled(book,chapter,number);
            }
        }

        /**
         * A note tap passes the whole row view, not the tapped note view, together with the row's
         * coordinates and note preview.
         */
        private void onRowAction(View view) {
            if(getRowLongClickListener(MessageAdapter.this) != null) {
                int position = getBindingAdapterPosition();
                getRowLongClickListener(MessageAdapter.this).onRowAction(position ,itemView,book,chapter,number,secondaryNote);
            }
        }

        private boolean onRowLongClick(View view) {
            if(getRowLongClickListener(MessageAdapter.this) != null) {
                return getRowLongClickListener(MessageAdapter.this).onRowLongClick(view,this);
            }
            return false;
        }

        private boolean onLinkLongClick(View view) {
            if(getItemClickListener(MessageAdapter.this) != null) {
                return getItemClickListener(MessageAdapter.this).onLinkLongClick(view,this);
            }
            return false;
        }

        /**
         * Label long-press calls onHeaderClick with showOptions true, while footer long-press
         * calls the same method with false.
         */
        private boolean onHeaderLongClick(View view) {
            if (getLinkLongClickListener(MessageAdapter.this) != null) {
                return getLinkLongClickListener(MessageAdapter.this).onHeaderClick(view, true, this);
            }
            return false;
        }

        private boolean onHeaderLongClickFalse(View view) {
            if (getLinkLongClickListener(MessageAdapter.this) != null) {
                return getLinkLongClickListener(MessageAdapter.this).onHeaderClick(view, false, this);
            }
            return false;
        }

        /**
         * A null typeface is always reapplied, while a non-null one is skipped when it equals the
         * cached one. The body textView is not set here; bindRow styles it itself.
         */
        public void applyTypeface(Typeface typeface) {
            if(typeface == null || !typeface.equals(this.typeface)) {
                this.typeface = typeface;
                if(numberView != null) numberView.setTypeface(typeface, android.graphics.Typeface.BOLD);
                if(headerView != null) headerView.setTypeface(typeface, Typeface.BOLD_ITALIC);
                if(extraView != null) extraView.setTypeface(typeface);
                if(tagView != null) tagView.setTypeface(typeface);
                if(footerView  != null) footerView.setTypeface(typeface);
                if(labelView  != null) labelView.setTypeface(typeface);
                if(noteView != null) noteView.setTypeface(typeface, android.graphics.Typeface.ITALIC);
            }
        }
    }
    public interface RowClickListener {
        void onRowClick(int position, View view, ViewHolder holder);
    }

    public interface ScrollListener {
        void onScrolled(int book, int chapter, int verse);
    }

    public interface HeaderClickListener {
        boolean onHeaderClick(View view, boolean showOptions, ViewHolder holder);
    }
    public interface LinkClickListener {
         void onLinkClick(View view, ViewHolder holder);
    }

    public interface LinkLongClickListener {
         boolean onLinkLongClick(View view, ViewHolder holder);
    }

    /**
     * onRowAction handles note taps and onRowLongClick handles note long-presses.
     */
    public interface RowActionListener {
        void onRowAction(int position, View view, int book, int chapter, int row, String text);
        boolean onRowLongClick(View view, ViewHolder holder);
    }

    public interface RowLongClickFilter {
        boolean onRowLongClick(int position, View view, MessageAdapter.ViewHolder holder);
    }
  }
