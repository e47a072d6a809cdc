/*
 * Shows one CustomPillView per MapCarouselButtonSettings in a RecyclerView, followed by a single
 * add-button footer inflated from pill_add_button. The footer sits at the position equal to the
 * list size with view type 1, and every smaller position is a pill of type 0. selectedPosition
 * records which pill looks selected; a pill tap notifies the old and new positions so their
 * rebinds redraw them. Taps on a pill, its right section or the footer are reported through
 * OnItemClickListener with an item and two flags telling edit and add apart.
 */
package com.belronor.android.framework.map.pills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.kytv.android.weather.R;
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettings;

import java.util.List;

public class PillsLayoutAdapter extends RecyclerView.Adapter {
    private List<MapCarouselButtonSettings> modelList ;
    private OnItemClickListener listener;

    /**
     * Index of the pill drawn as selected; bind compares it with each position, so a value
     * matching no pill leaves every pill unselected.
     */
    private int selectedPosition;

    public PillsLayoutAdapter(List<MapCarouselButtonSettings> modelList, int defaultPosition, OnItemClickListener listener) {
        this.modelList = modelList;
        this.listener = listener;
        this.selectedPosition = defaultPosition;
    }

    /**
     * Only stores the index and notifies nothing, so pills already on screen keep their look until
     * something rebinds them.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }
    public List<MapCarouselButtonSettings>getCurrentListItems() {
        return modelList;
    }




    /**
     * Swaps the list reference and rebinds everything; selectedPosition is kept as a bare index,
     * so afterwards it marks whichever pill now sits at that position.
     */
    public void updateListItems(List<MapCarouselButtonSettings> newList) {
        modelList = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Return a different ViewType for the footer
        if (position == modelList.size()) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pill_add_button, parent, false);
            return new FooterViewHolder(view);
        } else {
            CustomPillView pillView = new CustomPillView(parent.getContext());
            return new ItemViewHolder(pillView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            MapCarouselButtonSettings item = modelList.get(position);
            ((ItemViewHolder) holder).bind(item, position);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still yields one row: the footer alone.
        return modelList.size() + 1; // Add 1 for the footer view
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        CustomPillView capsuleView;

        ItemViewHolder(CustomPillView view) {
            super(view);
            capsuleView = view;
            capsuleView.setOnClickListener(v -> {
                // The old position is notified before the index moves so that pill is rebound
                // unselected; the new position is then rebound selected.
                notifyItemChanged(selectedPosition);
                selectedPosition = getBindingAdapterPosition();
                notifyItemChanged(selectedPosition);
                if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(modelList.get(getBindingAdapterPosition()),false,false);
                }
            });
            // Taps on the right section report isEditClicked true and leave the selection
            // unchanged.
            capsuleView.rightLayout.setOnClickListener(v -> {
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(modelList.get(getBindingAdapterPosition()),true,false);
                }
            });
        }

        void bind(MapCarouselButtonSettings item, int position) {

            // For custom and special pills, the name map_button_local_radar puts the pill into its
            // progress state instead of showing text.
            if (item.getType().equals("custom") || item.getType().equals("special")) {
                if(item.getName(null).equals("map_button_local_radar")) {
                    capsuleView.showProgressAndHideButton(true);
                }else{
                    capsuleView.showProgressAndHideButton(false);
                    capsuleView.setCapsuleText(item.getName(null));
                }
            } else {
                // A local_radar button whose name is still map_button_local_radar shows progress;
                // otherwise the name is shown, with " (Offline)" appended when the item is
                // disabled, so "Radar" becomes "Radar (Offline)".
                if(item.getButtonId().equals("local_radar")) {
                    String name = item.getName(null);
                    if(name.equals("map_button_local_radar")){
                        // To check if local radar not available
                        capsuleView.showProgressAndHideButton(true);
                    }else{
                        // to show local radar available
                        capsuleView.showProgressAndHideButton(false);
                        if(!item.isEnabled()) {
                            String newName = name+" (Offline)";
                            capsuleView.setCapsuleText(newName);
                        } else{
                            capsuleView.setCapsuleText(name);
                        }
                    }
                } else {
                    capsuleView.showProgressAndHideButton(false);
                    capsuleView.setCapsuleText(item.getName(capsuleView.getContext()));
                }
            }
            // Type and selection are applied on every bind because holders are recycled and may
            // still carry another item's look.
            capsuleView.setRightLayoutVisibility(item.getType());
            capsuleView.setSelectedState(selectedPosition == position);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView addIcon;
        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            addIcon = itemView.findViewById(R.id.add_icon);
            addIcon.setOnClickListener(view -> {
                // The add button reports the last pill with isAdd=true, or null when there is none.
                listener.onItemClick(modelList.isEmpty() ? null : modelList.get(modelList.size()-1),false,true);
            });
        }
    }
    /**
     * Boxed Boolean flags: the adapter passes (false, false) for a pill tap, (true, false) for the
     * right section and (false, true) for the add button.
     */
    public interface OnItemClickListener {
        void onItemClick(MapCarouselButtonSettings model, Boolean isEditClicked, Boolean isAdd);
    }
}
