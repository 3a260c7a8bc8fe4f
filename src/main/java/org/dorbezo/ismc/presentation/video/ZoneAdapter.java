/*
 * Shows zones as rows with a name and a switch, and records which zone ids are switched on. The
 * adapter keeps its own zones list and overrides getCount, getItem, addAll and clear to use it
 * instead of ArrayAdapter's storage. The caller passes the checked ids through setCheckedZoneIds
 * and reads checkedZoneIds afterwards, since switch changes edit that list in place.
 */
package org.dorbezo.ismc.presentation.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.panel.Zone;
import org.dorbezo.ismc.R;

final class ZoneAdapter extends ArrayAdapter<Zone> {

    /**
     * The constructor copies the given zones, so later changes to the caller's list do not reach
     * the adapter.
     */
    final private List<Zone> zones = new ArrayList<>();
	List<Integer> checkedZoneIds = new ArrayList<>();

	ZoneAdapter(Context context, List<Zone> zones) {
		super(context, R.layout.camera_list_item);
		if (zones != null)
			this.zones.addAll(zones);
	}

	/**
	 * Linear scan of checkedZoneIds, comparing each unboxed id with zone.id.
	 */
	private boolean isChecked(Zone zone) {
		for(Integer zoneId : checkedZoneIds)
			if (zoneId == zone.id)
				return true;
		return false;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so toggles show up in it; a null or empty
	 * argument leaves the current list in place.
	 */
	void setCheckedZoneIds(List<Integer> checkedZoneIds){
		if(checkedZoneIds != null && !checkedZoneIds.isEmpty()){
			this.checkedZoneIds = checkedZoneIds;
		}
	}

	@Override
	public void addAll(Collection<? extends Zone> collection) {
		zones.addAll(collection);
	}

	@Override
	public void clear() {
		zones.clear();
	}

	@Override
	public int getCount() {
		return zones.size();
	}

    @Override
    public Zone getItem(int position) {
        return zones.get(position);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        final Zone zone = getItem(position);
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.camera_edit_zone_item, parent, false);


        if (zone != null) {

            TextView zoneName = convertView.findViewById(R.id.zone_name);

            zoneName.setText(zone.getName());

            Switch zoneSwitch = convertView.findViewById(R.id.zone_switch);
            // Clearing the listener first stops setChecked on a recycled row from firing the
            // listener of the zone that row showed before, which would add or remove the wrong id.
            zoneSwitch.setOnCheckedChangeListener(null);
            zoneSwitch.setChecked(isChecked(zone));

            zoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    List<Integer> changeSet = checkedZoneIds;
                    if (checked) {
                        changeSet.add(zone.id);
                    } else {
                        // Integer.valueOf makes remove match by value, whereas remove(int) would
                        // remove by index. Example: with ids [7, 3], turning zone 3 off removes
                        // the element 3, not the element at index 3.
                        changeSet.remove(Integer.valueOf(zone.id));
                    }
                }
            });
        }
		return convertView;
	}

}
