/*
 * Builds and shows the game's modal alerts, one at a time per PuzzleDialog instance. AlertType
 * names each alert and holds two shared sets: the help alerts, and the alerts currently allowed to
 * appear. showAlertWithText always dismisses the current dialog first, then builds a fresh
 * AlertDialogWrapper only for an allowed type. It fills in the title, message and buttons for that
 * type, sizes and shows the dialog, and then restyles the positive button of destructive alerts. A
 * static shadow color is fetched once through DialogCompanion and applied to every dialog built
 * after that.
 */
package com.valrino.PathPixLib;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;

import com.valrino.PixLib.AlertDialogWrapper;

import java.util.EnumSet;

public final class PuzzleDialog {

    public enum AlertType {
        NULL,
        RESTART,
        HOWTOPLAY,
        HOWTOSCROLL,
        HOWTOFLASH,
        USEBRIGHTRINGS,
        WOW,
        NOERRORS,
        FIXIT,
        BUYNAG,
        WHITESPACE,
        ALICEBOOK;

        public static final AlertTypeRegistry companion = new AlertTypeRegistry();

        /**
         * Help alerts; this set is only read here, through getHelpTypes and isHelpType.
         */
        private static final EnumSet<AlertType> helpTypes =
                EnumSet.of(
                        HOWTOPLAY,
                        HOWTOSCROLL,
                        HOWTOFLASH,
                        USEBRIGHTRINGS,
                        WHITESPACE,
                        ALICEBOOK);

        // alert types that are currently allowed to be shown
        private static final EnumSet<AlertType> modalTypes =
                EnumSet.of(
                        RESTART,
                        HOWTOPLAY,
                        HOWTOSCROLL,
                        HOWTOFLASH,
                        USEBRIGHTRINGS,
                        WOW);

        /**
         * Each enum constant exists once, so text stored here is shared by every PuzzleDialog and
         * persists until replaced; it stays null until setTitleAndMessage is called.
         */
        private String title;
        private String message;

        public static final class AlertTypeRegistry {
            private AlertTypeRegistry() {
            }

            public final EnumSet<AlertType> getHelpTypes() {
                return helpTypes;
            }

            private EnumSet<AlertType> getModalTypes() {
                return modalTypes;
            }
        }

        public final boolean isHelpType() {
            return companion.getHelpTypes().contains(this);
        }

        public final String getTitleText() {
            return title;
        }

        public final String getMessageText() {
            return message;
        }

        public final boolean isQueued() {
            return companion.getModalTypes().contains(this);
        }

        /**
         * Changes the shared modal set, so enabling or disabling a type affects every later
         * showAlert call; NULL is ignored so it can never become showable.
         */
        public final void setQueuedState(boolean queued) {
            if (this == NULL)
                return;

            if (queued) {
                companion.getModalTypes().add(this);
                return;
            }
            companion.getModalTypes().remove(this);
        }

        public final void setTitleAndMessage(String a_title, String a_message) {
            title = a_title;
            message = a_message;
        }
    }

    /**
     * Zero means not fetched yet; new dialogs receive 0 until updateIfUnset stores a color.
     */
    private static int shadowColor;

    public static final DialogCompanion companion = new DialogCompanion();

    public static final class DialogCompanion {
        private DialogCompanion() {
        }

        /**
         * Fetches the shadow color and calls util.onUpdate only while the stored color is 0; if
         * the util returns 0, both calls repeat on the next invocation.
         */
        public final void updateIfUnset(PathPixUtil util) {
            if (shadowColor != 0)
                return;
            shadowColor = util.getShadowColor();
            util.onUpdate();
        }
    }

    /**
     * NULL whenever no dialog is held; dismissDialog restores it.
     */
    private AlertType alertType = AlertType.NULL;
    private AlertDialogWrapper dialog;
    private boolean primary;
    private boolean cancelable;

    public final AlertType getAlertType() {
        return alertType;
    }

    public final boolean isPrimary() {
        // Reports false once the dialog has been dismissed, even if the primary flag from the last
        // alert is still true.
        return dialog != null && primary;
    }

    public final boolean isCancelable() {
        return dialog != null && cancelable;
    }

    /**
     * Primary and cancelable are always opposites, so a primary alert can only be closed with its
     * buttons.
     */
    private void setPrimary(boolean primary) {
        this.primary = primary;
        cancelable = !primary;
    }

    public final boolean isDialogShowing() {
        AlertDialogWrapper dialog = this.dialog;
        return dialog != null && dialog.isShowing();
    }

    public final void showAlert(PathPixActivity sp, AlertType alertType, DialogInterface.OnClickListener onclick) {
        showAlertWithText(sp, alertType, null, onclick);
    }

    public final void showAlertWithText(PathPixActivity sp, AlertType alertType, String text, DialogInterface.OnClickListener onclick) {
        // The existing dialog is closed even when the requested type turns out not to be allowed,
        // so a blocked request still leaves no dialog and the alert type set to NULL.
        dismissDialog();

        // Only BUYNAG and NOERRORS clear this flag, which narrows the width ratio from 0.85 to
        // 0.75.
        boolean defaultSize = true;
        if (!alertType.isQueued())
            return;

        this.dialog = new AlertDialogWrapper(sp);
        this.alertType = alertType;

        // shadowColor stays 0 until DialogCompanion.updateIfUnset has stored a nonzero color.
        this.dialog.setShadowColor(shadowColor);
        switch (alertType) {
            // A title or message set with setTitleAndMessage replaces the built-in text; in both
            // cases the dialog gets a Help button and an OK button.
            case HOWTOPLAY: {
                String title = alertType.getTitleText();
                this.dialog.setTitle(title != null ? title : "Draw paths between pairs of matching colored numbers.");
                String message = alertType.getMessageText();
                if (message != null) {
                    this.dialog.setMessageText(message);
                    this.dialog.setPositiveButton("Help", onclick);
                } else {
                    message = "The length of each path must equal the numbers you are connecting.  There is only one way to complete all the paths.  Every cell will have a path through it when you are done.\nNEED TO ERASE?\nDouble tap on a path or partial path, or draw backwards from one end.";
                    this.dialog.setMessageText(message);
                    this.dialog.setPositiveButton("Help", onclick);
                }
                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(true);
                break;
            }

            case HOWTOSCROLL: {
                this.dialog.setTitle("Need to scroll?");
                String msg_howtoscroll = "Use one finger. Touch any cell WITHOUT A NUMBER and drag.\n\nOr try using the +/- button. Touch it to zoom out to see the entire puzzle. Then touch the puzzle where you want to play next.";
                this.dialog.setMessageText(msg_howtoscroll);
                this.dialog.setPositiveButton("Help", onclick);
                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(true);
                break;
            }

            case HOWTOFLASH: {
                this.dialog.setTitle("Need help finding empty cells?");
                String msg = "The flashlight appears when there are only a few cells to go. Touch the rising sun button (in the middle of the bottom toolbar). All empty cells will blink pink and green. Touch a blinking cell to go directly to that point in the puzzle.";
                this.dialog.setMessageText(msg);
                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(true);
                break;
            }

            case USEBRIGHTRINGS: {
                this.dialog.setTitle("Those colors don't match.");
                String msg = "You can add bright colored rings to make it easier to tell the difference between close colors.\n\nGo to Settings (gear wheel icon) and select 'bright'.";
                this.dialog.setMessageText(msg);
                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(true);
                break;
            }

            // Cancel gets no listener, so onclick is reached only when RESTART is pressed.
            case RESTART:
                this.dialog.setTitle("RESET PUZZLE");
                this.dialog.setMessageText("WARNING!!!!!\nThis puzzle will be restarted from the beginning.\n\nYour progress will be lost.");
                this.dialog.setNegativeButton("Cancel", null);
                this.dialog.setPositiveButton("RESTART", onclick);
                setPrimary(false);
                break;

            // These types use only the text stored on the enum constant, so it must be set before
            // they are shown.
            case WHITESPACE: {
                this.dialog.setTitle(alertType.getTitleText());
                String message = alertType.getMessageText();
                this.dialog.setMessageText(message);
                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(true);
                break;
            }

            case WOW:
                this.dialog.setTitle("WOW!!!!!!");
                this.dialog.setMessageText("Congratulations!\nYou have solved ALL of the puzzles.\n\nFind more PathPix puzzles\nand more picture logic games from ValriNo.");
                this.dialog.setPositiveButton("Find more!", onclick);
                this.dialog.setNegativeButton("CANCEL", onclick);
                setPrimary(false);
                break;

            case BUYNAG:
                this.dialog.setTitle(alertType.getTitleText());
                this.dialog.setMessageText(alertType.getMessageText());

                this.dialog.setPositiveButton("Buy PathPix", onclick);
                this.dialog.setNegativeButton("Later", onclick);
                setPrimary(false);
                defaultSize = false;
                break;

            case NOERRORS:
                this.dialog.setTitle(alertType.getTitleText());
                this.dialog.setMessageText(alertType.getMessageText());

                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(false);
                defaultSize = false;
                break;

            case FIXIT:
                this.dialog.setTitle(alertType.getTitleText());
                this.dialog.setMessageText(alertType.getMessageText());
                this.dialog.setPositiveButton("FIX IT", onclick);
                this.dialog.setNegativeButton("Cancel", onclick);
                setPrimary(false);
                break;

            case ALICEBOOK: {
                this.dialog.setTitle(alertType.getTitleText());
                String message = alertType.getMessageText();
                this.dialog.setMessageText(message);
                this.dialog.setNegativeButton("OK", onclick);
                setPrimary(true);
                break;
            }

            default:
                break;
        }

        // primary dialogs cannot be cancelled
        this.dialog.setCancelable(isCancelable());
        this.dialog.setCanceledOnTouchOutside(isCancelable());
        // Width is the smaller of the screen width times the ratio and a 2.5-inch cap in pixels.
        // For a 1080 px wide screen, the result is 918 by default and 810 for BUYNAG or NOERRORS,
        // unless the cap is smaller.
        float ratio = defaultSize ? 0.85f : 0.75f;
        this.dialog.setWidth(
                Math.min(Math.round(sp.getSParams().getWidth() * ratio), sp.getSParams().inchesToPx(2.5f)));
        this.dialog.setImmersive(true, true);
        this.dialog.show();

        // Restyling follows show(), and each button lookup is null-checked, so a dialog without a
        // positive button is left as it is.
        switch (this.alertType) {
            case FIXIT: {
                Button button = this.dialog.getPositiveButton();
                if (button != null)
                    button.setTextColor(Color.RED);
                button = this.dialog.getPositiveButton();
                if (button != null)
                    button.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            }
            case RESTART: {
                Button button = this.dialog.getPositiveButton();
                if (button != null)
                    button.setTextColor(Color.RED);
                button = this.dialog.getPositiveButton();
                if (button != null)
                    button.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Always drops the dialog reference and resets the type, but dismisses only a dialog that is
     * still showing.
     */
    public final void dismissDialog() {
        if (isDialogShowing()) {
            AlertDialogWrapper dialog = this.dialog;
            if (dialog != null)
                dialog.dismiss();
        }
        dialog = null;
        alertType = AlertType.NULL;
    }

}
