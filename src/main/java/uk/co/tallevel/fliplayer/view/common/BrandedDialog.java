/*
 * Builds a custom AlertDialog styled with the selected club's colours, which are read from the
 * fliPlayer.pref shared preferences with fallbacks of black, black and white. The private base
 * constructor inflates the layout, colours the title and icon, and creates the dialog. The Builder
 * constructor then adjusts the icon and wires the left and right buttons, each of which dismisses
 * the dialog before running its AlertClick. Callers get the dialog unshown from getAlert and must
 * call show themselves; the two deprecated factories build the same base and wire their buttons
 * directly.
 */
package uk.co.tallevel.fliplayer.view.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import androidx.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;

public class BrandedDialog {

    /**
     * Created once per instance; every button listener dismisses this same dialog.
     */
    private final AlertDialog alertDialog;

    private String primaryColor;
    private String secondaryColor;
    private String textPrimary;

    private View dialogView;
    private ImageView imageView;

    /**
     * Reads the three colours on each construction, so a dialog built right after new preferences
     * are saved uses them; the stored strings must be values Color.parseColor accepts, such as
     * #RRGGBB.
     */
    private BrandedDialog(String titleMsg, String msg, Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("fliPlayer.pref",
                Context.MODE_PRIVATE);

        primaryColor = preferences.getString("CLUB_PRIMARY_COLOUR", "#000000");
        secondaryColor = preferences.getString("CLUB_SECONDARY_COLOUR", "#000000");
        textPrimary = preferences.getString("CLUB_TEXT_PRIMARY", "#ffffff");

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_select, null);

        LinearLayout titleLayout = (LinearLayout) dialogView.findViewById(R.id.select_dialog_title_layout);
        titleLayout.setBackgroundColor(Color.parseColor(primaryColor));

        final TextView title = (TextView) dialogView.findViewById(R.id.select_dialog_title);
        title.setText(titleMsg);
        title.setTypeface(PlayerApplication.dosisLight);
        title.setTextColor(Color.parseColor(textPrimary));

        final TextView message = (TextView) dialogView.findViewById(R.id.select_dialog_message);
        message.setTypeface(PlayerApplication.dosisLight);
        message.setTextColor(Color.BLACK);
        message.setText(msg);

        imageView = (ImageView) dialogView.findViewById(R.id.select_dialog_image);
        imageView.setImageResource(R.drawable.ic_error_black_24dp);
        // LightingColorFilter multiplies each channel by the first colour and adds the second,
        // clamping at 255. With both set to textPrimary, a black pixel becomes exactly that
        // colour: for example, a text colour of #ffffff turns a black icon white, while lighter
        // pixels saturate towards the same colour.
        final ColorFilter filter = new LightingColorFilter(Color.parseColor(textPrimary), Color.parseColor(textPrimary));
        imageView.setColorFilter(filter);

        // The view is handed to the builder before create, and the Builder constructor and
        // factories keep changing dialogView's children afterwards; those changes still appear
        // because the created dialog holds the same view objects.
        alertDialogBuilder.setView(dialogView);
        alertDialog = alertDialogBuilder.create();
    }

    /**
     * An image of 0, as getIdentifier returns for an unknown name, keeps the base tint and swaps
     * in the shield icon. Any other image is shown in its own colours unless inverted is set,
     * which re-applies the textPrimary tint.
     */
    private BrandedDialog(final Builder builder) {
        this(builder.title, builder.message, builder.context);

        // Use the default shield
        if (builder.image == 0) {
            imageView.setImageResource(R.drawable.ic_shield_black_24dp);
        } else {
            imageView.setImageResource(builder.image);
            imageView.setColorFilter(null);
            if (builder.inverted) {
                final ColorFilter filter = new LightingColorFilter(Color.parseColor(textPrimary), Color.parseColor(textPrimary));
                imageView.setColorFilter(filter);
            }
        }

        // The left button is always made visible, even with no text or callback; it then keeps the
        // layout label and only dismisses.
        final Button leftButton = (Button) dialogView.findViewById(R.id.select_dialog_cancel);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setTypeface(PlayerApplication.dosisMedium);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (builder.leftButtonClick != null) builder.leftButtonClick
                        .onClick(v);
            }
        });
        if (builder.leftButton != null) leftButton.setText(builder.leftButton);

        // The right button appears only when its text is set; a rightButtonClick given without
        // rightButton is never attached.
        if (builder.rightButton != null) {
            final Button actionButton = (Button) dialogView.findViewById(R.id.select_dialog_confirm);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(builder.rightButton);
            actionButton.setTextColor(Color.parseColor(secondaryColor));
            actionButton.setTypeface(PlayerApplication.dosisMedium);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    if (builder.rightButtonClick != null) builder.rightButtonClick
                            .onClick(v);
                }
            });
        }
    }

    /**
     * Shows only the confirm button, with its layout label, and that button just dismisses; the
     * icon stays the tinted error icon from the base constructor.
     */
    @Deprecated
    public static AlertDialog createSimpleBrandedDialog(String titleMsg, String msg, Context context) {
        final BrandedDialog brandedDialog = new BrandedDialog(titleMsg, msg, context);

        final Button continueButton = (Button) brandedDialog.dialogView.findViewById(R.id.select_dialog_confirm);
        continueButton.setTextColor(Color.parseColor(brandedDialog.secondaryColor));
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setTypeface(PlayerApplication.dosisMedium);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brandedDialog.alertDialog.dismiss();
            }
        });

        return brandedDialog.alertDialog;
    }

    /**
     * The confirm button appears only when buttonOne is non-null, and it runs buttonOneClick after
     * dismissing; the cancel button always appears and only dismisses.
     */
    @Deprecated
    public static AlertDialog createBrandedSelectDialog(String titleMsg, String msg, Context context, final String buttonOne, final AlertClick buttonOneClick) {
        final BrandedDialog brandedDialog = new BrandedDialog(titleMsg, msg, context);
        if (buttonOne != null) {
            final Button actionButton = (Button) brandedDialog.dialogView.findViewById(R.id.select_dialog_confirm);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(buttonOne);
            actionButton.setTextColor(Color.parseColor(brandedDialog.secondaryColor));
            actionButton.setTypeface(PlayerApplication.dosisMedium);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brandedDialog.alertDialog.dismiss();
                    buttonOneClick.onClick(v);
                }
            });
        }

        final Button cancelButton = (Button) brandedDialog.dialogView.findViewById(R.id.select_dialog_cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTypeface(PlayerApplication.dosisMedium);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brandedDialog.alertDialog.dismiss();
            }
        });


        return brandedDialog.alertDialog;
    }

    public interface AlertClick {
        void onClick(View v);
    }

    /**
     * Returns the dialog without showing it; each call returns the same instance.
     */
    public AlertDialog getAlert() {
        return alertDialog;
    }

    /**
     * Collects the dialog's texts, icon and button settings; unset fields stay null, 0 or false,
     * and build passes them all to the BrandedDialog constructor. Each setter overwrites its field
     * and returns this for chaining.
     */
    public static final class Builder {
        private String message;
        private String title;
        /**
         * Drawable resource id; 0 selects the default shield icon.
         */
        private int image;
        private boolean inverted;
        private String leftButton;
        private AlertClick leftButtonClick;
        private String rightButton;
        private AlertClick rightButtonClick;

        /**
         * Used for preferences, layout inflation and AlertDialog.Builder, and kept by the dialog
         * built from it.
         */
        private Context context;

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder message(final String val) {
            message = val;
            return this;
        }

        public Builder title(final String val) {
            title = val;
            return this;
        }

        public Builder image(@DrawableRes final int image) {
            this.image = image;
            return this;
        }

        public Builder inverted(final boolean inverted) {
            this.inverted = inverted;
            return this;
        }

        public Builder leftButton(final String leftButton) {
            this.leftButton = leftButton;
            return this;
        }

        public Builder leftButtonClick(final AlertClick leftButtonClick) {
            this.leftButtonClick = leftButtonClick;
            return this;
        }

        public Builder rightButton(final String rightButton) {
            this.rightButton = rightButton;
            return this;
        }

        public Builder rightButtonClick(final AlertClick rightButtonClick) {
            this.rightButtonClick = rightButtonClick;
            return this;
        }

        public BrandedDialog build() {
            return new BrandedDialog(this);
        }
    }
}
