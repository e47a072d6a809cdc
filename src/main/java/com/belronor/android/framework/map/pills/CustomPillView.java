/*
 * Builds a capsule-shaped pill by inflating the pill_view layout into itself and keeping
 * references to its text, separator, icons and right, button and progress sections. Callers then
 * restyle it through setters. setRightLayoutVisibility picks the right-hand icon and text padding
 * by type, and showProgressAndHideButton swaps the button section for the progress section.
 * setSelectedState picks the background, text color, icons and separator color; it reads
 * isEnabled(), so the enabled flag must be set first for the disabled look to appear. It also
 * recolors the separator, replacing the black set by setIcon.
 */
package com.belronor.android.framework.map.pills;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.kytv.android.weather.R;

public class CustomPillView extends LinearLayout {

    private TextView textView;
    /**
     * Public so the adapter can reach these child views directly, for example to attach a click
     * listener to rightLayout.
     */
    public ImageView iconEdit,iconDropdown;

    public LinearLayoutCompat rightLayout,buttonLayout,progressLayout;
    private View separator;


    public CustomPillView(Context context) {
        super(context);
        init(context);
    }


    /**
     * Runs from the constructor, and every other method depends on the fields it fills;
     * attachToRoot true makes the inflated views children of this pill so findViewById finds them.
     */
    private void init(Context context) {
        // Inflate the pill layout
        LayoutInflater.from(context).inflate(R.layout.pill_view, this, true);
        // Initialize views
        textView = findViewById(R.id.text_view);
        separator = findViewById(R.id.separator);
        iconEdit = findViewById(R.id.icon_edit);
        iconDropdown = findViewById(R.id.icon_dropdown);
        rightLayout = findViewById(R.id.right_layout);
        buttonLayout = findViewById(R.id.buttonLayout);
        progressLayout = findViewById(R.id.progressLayout);
        // Set default background
        setBackgroundResource(R.drawable.capsule_normal);
    }


    // === Public API to set text ===
    public void setCapsuleText(String text) {
        textView.setText(text);
    }

    // === Show Progress Bar ===
    public void showProgressAndHideButton(boolean showProgress) {
        // Exactly one of the two sections is VISIBLE and the other GONE, so the hidden one takes
        // no space.
        if (showProgress) {
            buttonLayout.setVisibility(GONE);
            progressLayout.setVisibility(VISIBLE);
        } else {
            buttonLayout.setVisibility(VISIBLE);
            progressLayout.setVisibility(GONE);
        }
    }

    // === Right layout visibility and text padding by pill type ===
    public void setRightLayoutVisibility(String type) {
        // Compares with type.equals, so a null type throws. Both "custom" and "special" show the
        // right section with 10dp right padding; "custom" shows only the edit icon, "special" only
        // the dropdown.
        if(type.equals("custom")){
            rightLayout.setVisibility(VISIBLE);
            iconDropdown.setVisibility(GONE);
            iconEdit.setVisibility(VISIBLE);
            textView.setPadding(
                    dpToPx(textView.getContext(), 20),  // left
                    dpToPx(textView.getContext(), 7),   // top
                    dpToPx(textView.getContext(), 10),   // right
                    dpToPx(textView.getContext(), 7)    // bottom
            );
        } else if(type.equals("special")){
            rightLayout.setVisibility(VISIBLE);
            iconDropdown.setVisibility(VISIBLE);
            iconEdit.setVisibility(GONE);
            textView.setPadding(
                    dpToPx(textView.getContext(), 20),  // left
                    dpToPx(textView.getContext(), 7),   // top
                    dpToPx(textView.getContext(), 10),   // right
                    dpToPx(textView.getContext(), 7)    // bottom
            );
        } else {
            // Any other type hides the whole right section and leaves the icon visibilities
            // untouched; the right padding rises to 20dp so the text sits evenly in the capsule.
            rightLayout.setVisibility(GONE);
            textView.setPadding(
                    dpToPx(textView.getContext(), 20),  // left
                    dpToPx(textView.getContext(), 7),   // top
                    dpToPx(textView.getContext(), 20),   // right
                    dpToPx(textView.getContext(), 7)    // bottom
            );
        }
    }
    /**
     * Multiplies by the screen density and truncates toward zero: at density 2.625, 7dp gives
     * 18.375 and returns 18 px, and 20dp gives 52.5 and returns 52.
     */
    private int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    // === Separator color and visibility ===
    public void setIcon(int drawableRes) {
        // Only whether drawableRes is zero matters: non-zero shows the separator in black, zero
        // hides it.
        if (drawableRes != 0) {
            separator.setBackgroundColor(Color.BLACK);
            separator.setVisibility(VISIBLE);
        } else {
            separator.setVisibility(GONE);
        }
    }

    // === Background & Text color combination ===
    public void setSelectedState(boolean isSelected) {
        // The selected look ignores isEnabled(), so a disabled pill that is selected still gets
        // the selected background and text color.
        if (isSelected) {
            setBackgroundResource(R.drawable.capsule_selected);
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.map_carousel_button_selected_text_color));
            iconEdit.setImageResource(R.drawable.map_carousel_button_edit_dark);
            iconDropdown.setImageResource(R.drawable.chevron_down_black);
            separator.setBackgroundColor(ContextCompat.getColor(separator.getContext(), R.color.map_carousel_button_selected_border_color));
        } else {
            if(isEnabled()){
                setBackgroundResource(R.drawable.capsule_normal);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.map_carousel_button_normal_text_color));
            }else{
                setBackgroundResource(R.drawable.capsule_disabled);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.capsule_disable_text_color));
            }
            // These icon and separator colors apply to both the enabled and the disabled
            // unselected looks.
            iconEdit.setImageResource(R.drawable.map_carousel_button_edit_white);
            iconDropdown.setImageResource(R.drawable.chevron_down);
            separator.setBackgroundColor(ContextCompat.getColor(separator.getContext(), R.color.map_carousel_button_normal_border_color));
        }
    }

}
