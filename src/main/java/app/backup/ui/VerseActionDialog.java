/*
 * Shows an options dialog for one verse, identified by capNumber, capIndex and verseId. It
 * displays the book name, chapter, verse number, chapter title, the stored note and a label for
 * its mark type. The repository supplies the chapter, book and stored remark, and the remark's
 * first '|' segment fills the note field. Save stores the edited note, delete clears it, and both
 * notify the host's VerseSelectionListener. Each then opens an activity chosen by ide_mark_search,
 * using one Intent that is shared by both buttons and carries the verse's location. The enum's
 * chapter field feeds the "Chap" extra, so a failed lookup reuses the chapter from an earlier
 * call.
 */
package app.backup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.DimenIds;
import app.ColorIds;
import app.ViewIds;
import app.LayoutIds;

import listeners.VerseSelectionListener;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.allibjs.PuestosTrabada;
import reina.valera.gratis1909.allibjs.SacandPadres;
import reina.valera.gratis1909.allibjs.SacrifXpibr;

import app.model.ChapterInfo;
import app.model.Verse;
import app.model.Meaning;

import app.core.AppHelper;
import app.core.VerseRepository;

import app.ads.AlarmScheduler;

/**
 * The book and chapter fields persist across calls. They are overwritten only when chapter info
 * (chapter) and its verse (book) are found; otherwise the previous call's values, starting at 1,
 * remain. Save and delete use the shown verse's own book and chapter (capNumber, capIndex).
 */
public enum VerseActionDialog {
    INSTANCE;

    int book=1;
    int chapter=1;


    public void showVerseOptions(Context context, final int capNumber, final int capIndex,
                                 final int verseId, String ide_mark_search) {
        if (context == null) return;
        final AppHelper helper = AppHelper.INSTANCE;
        // Busca la actividad que aloja el diálogo y recibe los cambios
        Context base = context;
        // The search stops only at a context that is both a VerseSelectionListener and an
        // AppCompatActivity; an activity that is only one of these is unwrapped further.
        while (base instanceof ContextWrapper && !(base instanceof VerseSelectionListener && base instanceof AppCompatActivity)) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        // Without a host that both listens and is an activity, the call returns before any
        // repository access or dialog creation.
        if (!(base instanceof VerseSelectionListener) || !(base instanceof AppCompatActivity)) return;
        final VerseSelectionListener listener = (VerseSelectionListener) base;
        final AppCompatActivity activity = (AppCompatActivity) base;

        final VerseRepository repository = VerseRepository.INSTANCE;

        // The lookup is called with an empty string and null for its last two arguments. A null
        // result leaves bookTitle and capTitle empty and testId at 0.
        ChapterInfo capitulo = repository.getBookInfoChapter(context, capNumber, capIndex, verseId, "", null);
        final Dialog dialog = new Dialog(context, DimenIds.dialog_theme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout content = (LinearLayout) inflater.inflate(LayoutIds.dialog_verse_actions, null);
        final float newHeight = 3000.0f;
        // The minimum height depends on font scaling: at scaledDensity 3.0 it is 3000 / 3.0 = 1000
        // px.
        content.setMinimumHeight((int) (newHeight / context.getResources().getDisplayMetrics().scaledDensity));


        // testId stays 0 unless both the chapter and its book are found. That 0 then goes into the
        // "Book" extra and into getChapterCount below.
        int testId = 0;
        String bookTitle = "";
        String capTitle = "";
        if (capitulo != null) {

            Verse test = repository.getBookInfoByNumber(context, capitulo.getBookId());
            this.chapter = capitulo.getChapter();
            capTitle = capitulo.getText();
            if (test != null) {
                testId = test.getId();
                bookTitle = test.getName();

                this.book = test.getNumber();


            }
        }

        int fgColor = helper.getThemeColor(context, "cfundiciViniese");

        String textoDetalle = "";
        final Meaning detalleObj = repository.getVerseFlags(capNumber, capIndex, verseId);

        if (detalleObj != null) {
            textoDetalle = detalleObj.getRemark();

        }

        TextView chapTitle1 = content.findViewById(ViewIds.chapter_title);
        TextView verseTxt = content.findViewById(ViewIds.verse_number);
        final TextView chapTxt = content.findViewById(ViewIds.chapter_number);
        TextView bookTxt = content.findViewById(ViewIds.book_name);
        final EditText nota = content.findViewById(ViewIds.note_input);
        final TextView markTypeView = content.findViewById(ViewIds.mark_type);



        // This single instance is shared by the five header views. It makes their text selectable
        // by touch, and any IndexOutOfBoundsException that the base class throws during touch
        // handling is reported as a handled event.
        android.text.method.ArrowKeyMovementMethod movementMethod= new android.text.method.ArrowKeyMovementMethod()
        {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, android.view.MotionEvent event)
            {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch(IndexOutOfBoundsException e) {
                    return true; // evitar crash, consumir el evento
                }
            }
        };
        // These five views, unlike nota and the buttons, are used without null checks, so the
        // layout must contain them.
        chapTitle1.setMovementMethod(movementMethod);
        verseTxt.setMovementMethod(movementMethod);
        chapTxt.setMovementMethod(movementMethod);
        bookTxt.setMovementMethod(movementMethod);
        markTypeView.setMovementMethod(movementMethod);



        Button btnReset = content.findViewById(ViewIds.btn_save);
        Button btnCloseOnly = content.findViewById(ViewIds.btn_cancel);
        Button btnErase = content.findViewById(ViewIds.btn_delete);
        // Nothing is released on dismiss. The click listeners simply keep their references to this
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        ImageView btnClose1 = content.findViewById(ViewIds.btn_close);
        btnClose1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (nota != null) {

            // The keyboard shows a Done action and a plain-text keyboard. setRawInputType changes
            // only what the keyboard is told, not how the field handles its text.
            nota.setImeOptions(EditorInfo.IME_ACTION_DONE);
            nota.setRawInputType(InputType.TYPE_CLASS_TEXT);
            Drawable background = nota.getBackground();
            if (background instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                gradientDrawable.setColor(helper.getThemeColor(context, "hhonrastFqob"));

                // Obtener la densidad de píxeles para convertir el grosor del borde a píxeles.
                float scale = context.getResources().getDisplayMetrics().density;
                // One dp of border, truncated to whole pixels: at density 2.75 this gives 2 px.
                int strokeWidthInPixels = (int) (1f * scale);

                gradientDrawable.setStroke(strokeWidthInPixels, fgColor);
            }

        }




        bookTxt.setText(bookTitle);
        bookTxt.setTextColor(fgColor);
        // The chapter is shown as capIndex followed by a colon, so 3 becomes "3:", and the verse
        // number is shown next to it.
        chapTxt.setText(String.format("%s:", capIndex));
        chapTxt.setTextColor(fgColor);
        verseTxt.setText(String.valueOf(verseId));
        verseTxt.setTextColor(fgColor);
        chapTitle1.setText(capTitle);




        if (!textoDetalle.isEmpty()) {
            // Only the text before the first '|' goes into the note field. For example, "hello|x"
            // shows "hello". A remark made only of '|' characters splits into an empty array,
            // because split drops trailing empty strings, and that case goes to the else branch.
            String[] parts = textoDetalle.split("\\|");

            if (parts.length > 0) {
                if (nota != null) {
                    nota.setText(parts[0]);
                }

                // detalleObj is non-null here, because textoDetalle can only be non-empty when the
                // remark was read from it.
                int markType = detalleObj.getColor();

                String markTypeLabel = AlarmScheduler.INSTANCE.getTypeLabel(markType);
                markTypeView.setText("(" + markTypeLabel + ")");

            } else {
                markTypeView.setVisibility(View.GONE);
                // With no stored remark, delete is disabled and greyed out, and the mark-type
                // label is hidden.
                btnErase.setEnabled(false);
                btnErase.setTextColor(ContextCompat.getColor(context, ColorIds.disabled_text));
            }
        } else {
            markTypeView.setVisibility(View.GONE);
            btnErase.setEnabled(false);
            btnErase.setTextColor(ContextCompat.getColor(context, ColorIds.disabled_text));
        }


        dialog.setContentView(content);
        // The dialog is shown before the button listeners below are attached. They are attached
        // within this same call.
        if (!activity.isFinishing()) {
            dialog.show();
        }



        // BOTÓN PRINCIPAL (Guardar anotación)

        Intent intent;
        // A switch on a String throws NullPointerException when the value is null, so
        // ide_mark_search must be non-null. Unknown values fall back to the reader (DefiePerdon).
        switch (ide_mark_search) {
            case "Search": // Buscar
                intent = new Intent(context, SacrifXpibr.class);
                // Opening the search screen from here also resets the shared
                // ApartRecibio.searchText to empty.
                ApartRecibio.searchText = "";
                break;
            case "Note":
                intent = new Intent(context, SacandPadres.class);
                break;
            case "Fav":
                intent = new Intent(context, FavoritesActivity.class);
                break;
            case "Mark":
                intent = new Intent(context, PuestosTrabada.class);
                break;
            default:
                intent = new Intent(context, DefiePerdon.class);
                break;
        }

// Establecer datos para el intent
        intent.putExtra("Book", testId);
        // The same verse-location extras are set for every target activity. Save and delete then
        // overwrite "ahenosDesatar" just before launching.
        intent.putExtra("jerusalemEntendimiColores", capNumber);
        // This uses the enum's chapter field rather than capIndex, so it may hold a value left
        // from an earlier call.
        intent.putExtra("Chap", this.chapter);

        final VerseRepository repoCopy = repository;
        // With testId 0, meaning the book was not found, this asks the repository for the chapter
        // count of book 0.
        intent.putExtra("ChapQuant", repoCopy.getChapterCount(context, testId));
        intent.putExtra("BookName", bookTitle);
        intent.putExtra("Ver", verseId);
        // This string value is a default. Save replaces it with 1 and delete with 2, because
        // putExtra on the same key replaces the earlier value.
        intent.putExtra("ahenosDesatar", "FsumoRectam");
        if (btnReset != null) {
            btnReset.setTextColor(fgColor);
            // The save and delete listeners hold the same Intent object, so whichever runs mutates
            // it before launching.
            final Intent intentCopy = intent;
            final int versCopy = verseId;
            final Dialog dialogCopy = dialog;
            final AppCompatActivity activityCopy = activity;
            final EditText inputCopy = nota;
            View.OnClickListener glasses = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lee el texto al momento de hacer click
                    if (inputCopy != null) {
                        // The note is read at click time. An empty or whitespace-only note skips
                        // saving, the listener call and the launch, but still closes the dialog.
                        String anotacion = inputCopy.getText().toString().trim();
                        if (!anotacion.isEmpty()) {

                            final String notaFinal = anotacion; // Para usar en el listener

                            // The note is stored under the verse's own capNumber, capIndex and
                            // verseId, with an empty string as the last argument.
                            repoCopy.saveNote(capNumber, capIndex, versCopy, notaFinal, "");

                            activityCopy.runOnUiThread(() -> {
                                // Checked inside the posted block, so nothing is launched for an
                                // activity that is finishing or destroyed by the time it runs. The
                                // note was already saved in that case.
                                if (activityCopy.isFinishing() || activityCopy.isDestroyed()) {
                                    return;
                                }

                                // Lanza el intent SOLO si la Activity sigue viva
                                intentCopy.putExtra("ahenosDesatar", 1);
                                intentCopy.putExtra("dhumillSamson", notaFinal);
                                intentCopy.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                // The host is notified before the target activity is opened, with
                                // an empty string as the third argument.
                                listener.onVerseChanged(versCopy, notaFinal, "");

                                helper.openActivity(activityCopy, intentCopy);
                            });
                        }
                    }

                    // This runs right after the save path posts its work. On the UI thread,
                    // runOnUiThread executes immediately, so the launch has already been requested
                    // by this point.
                    if (dialogCopy.isShowing()) {
                        dialogCopy.dismiss();
                    }
                }
            };
            btnReset.setOnClickListener(glasses);
        }


        // BOTÓN BORRAR
        if (btnErase != null) {
            final Intent intentCopy = intent;
            final int versCopy = verseId;
            final Dialog dialogCopy = dialog;
            final AppCompatActivity activityCopy = activity;
            btnErase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The note is cleared at once, even if the activity is then found finishing
                    // and the launch is skipped.
                    repoCopy.clearVerseNote(capNumber, capIndex, versCopy);
                    activityCopy.runOnUiThread(() -> {
                        if (activityCopy.isFinishing() || activityCopy.isDestroyed()) {
                            return;
                        }

                        // Lanza el intent SOLO si la Activity sigue viva
                        intentCopy.putExtra("ahenosDesatar", 2);
                        intentCopy.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        listener.onVerseChanged(versCopy, "", "");

                        helper.openActivity(activityCopy, intentCopy);

                        // Cierra el diálogo SOLO si está abierto y la activity sigue viva
                        if (dialogCopy.isShowing()) {
                            // This dismissal sits inside the guarded block. If the activity is
                            // finishing or destroyed, this click leaves the dialog open.
                            dialogCopy.dismiss();
                        }
                    });


                }
            });
        }

        // BOTÓN CANCELAR
        if (btnCloseOnly != null) {
            final Dialog dialogCopy = dialog;
            btnCloseOnly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check is redundant because dialogCopy is always the constructed
                    // dialog; only the isShowing check matters.
                    if (dialogCopy != null && dialogCopy.isShowing()) {
                        dialogCopy.dismiss();
                    }
                }
            });
        }

    }

}
