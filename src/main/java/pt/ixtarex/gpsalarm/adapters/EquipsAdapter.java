/*
 * Backs a list of GPSEquip rows. Each row shows the name, tlf, last known coordinates with their
 * time and a stack of recent alerts, plus three action buttons. Rows are recycled through an
 * ItemViewHolder kept in the view tag, so getView refreshes every field and rebinds every listener
 * on each call. All three buttons report to the one OnOptionClickListnner with the row position
 * and the clicked view, and the caller tells them apart by that view. changeEquips swaps the
 * backing list and asks the list to redraw.
 */
package pt.ixtarex.gpsalarm.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import pt.ixtarex.gpsalarm.R;
import pt.ixtarex.gpsalarm.dto.GPSAlert;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.GGUtils;

public class EquipsAdapter extends BaseAdapter {

    /**
     * Callback for the row buttons. v is the button pressed, so implementations can branch on its
     * id.
     */
    public interface OnOptionClickListnner {
        void onOptionClick(int position, View v);
    }

    private ArrayList<GPSEquip> _equips;
    private OnOptionClickListnner _optionClick;
    private Context _ctx;
    private LayoutInflater _inflater;

    /**
     * The list is kept as given, not copied. The listener may be null, in which case button taps
     * do nothing.
     */
    public EquipsAdapter(Context ctx, ArrayList<GPSEquip> equips, OnOptionClickListnner l) {
        _inflater = LayoutInflater.from(ctx);
        _optionClick = l;
        _equips = equips;
        _ctx = ctx;
    }

    @Override
    public int getCount() {
        return _equips.size();
    }

    @Override
    public Object getItem(int position) {
        return _equips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the equipment rowID values; every equip built with the new-device constructor
        // shares -1.
        return _equips.get(position).getRowID();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder i_h;
        // A new row inflates the layout once and caches its child views; a recycled row reuses the
        // cached holder.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.adapter_equips_list_item, parent, false);
            i_h = new ItemViewHolder();
            i_h.tv_name = convertView.findViewById(R.id.tv_name);
            i_h.tv_indi = convertView.findViewById(R.id.tv_indi);
            i_h.tv_tlf = convertView.findViewById(R.id.tv_tlf);
            i_h.tv_loc = convertView.findViewById(R.id.tv_gps_coords);
            i_h.tv_dhgps = convertView.findViewById(R.id.tv_gps_dh);
            i_h.bt_locsync = convertView.findViewById(R.id.bt_locsync);
            i_h.bt_config = convertView.findViewById(R.id.bt_config);
            i_h.bt_hist = convertView.findViewById(R.id.bt_hist);
            i_h.ib_close = convertView.findViewById(R.id.ib_closepopup);
            i_h.ll_alerts = convertView.findViewById(R.id.ll_alerts);
            convertView.setTag(i_h);
        } else {
            i_h = (ItemViewHolder) convertView.getTag();
        }
        GPSEquip e = (GPSEquip) getItem(position);
        i_h.tv_name.setText(e.getName());
        i_h.tv_tlf.setText(e.getTlf());
        // Three cases. A fix time with both coordinates shows the formatted position and the time.
        // A fix time with a missing coordinate shows the no-GPS text but still the time. No fix
        // time shows the no-info text in both fields.
        if (e.getGeoLocDate() != null) {
            if (e.getGeoLat() != null && e.getGeoLon() != null)
                i_h.tv_loc.setText(GGUtils.formatLatLon(e.getGeoLat(), e.getGeoLon()));
            else
                i_h.tv_loc.setText(_ctx.getString(R.string.equips_no_gps));
            // geoLocDate is read as epoch milliseconds, since that is what new Date(long) takes.
            i_h.tv_dhgps.setText(GGDateTimeUtils.getFormatedDateTime(_ctx,
                    new Date(e.getGeoLocDate())));
        } else {
            i_h.tv_loc.setText(R.string.equip_alert_no_info);
            i_h.tv_dhgps.setText(R.string.equip_alert_no_info);
        }
        buildAlerts(i_h.ll_alerts,e.getLastAlerts());
        // Listeners are replaced on every bind so that a recycled row reports its current
        // position, not the one it was first created for.
        i_h.bt_locsync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_optionClick != null)
                    _optionClick.onOptionClick(position,v);
            }
        });
        i_h.bt_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_optionClick != null)
                    _optionClick.onOptionClick(position,v);
            }
        });
        i_h.bt_hist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_optionClick != null)
                    _optionClick.onOptionClick(position,v);
            }
        });
        // The close button from the shared item layout is always hidden in this list.
        i_h.ib_close.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Rebuilds the alert area from scratch. Removing the old children first stops alerts from a
     * previously bound equip from piling up in a recycled row. The list must be non-null; null
     * entries are skipped. Each alert gets its own inflated item with the time, title and icon
     * from getAlertPicAndMsg.
     */
    private void buildAlerts(LinearLayout l, ArrayList<GPSAlert> alerts) {
        RelativeLayout item;
        l.removeAllViews();
        for (GPSAlert a : alerts) {
            if (a == null)
                continue;
            GGLogger.log_d(a.toString());
            // Inflated without a parent, so the layout params declared on the item's XML root are
            // not applied before addView.
            item = (RelativeLayout) _inflater.inflate(R.layout.include_equialert_item,null);
            ((TextView)item.findViewById(R.id.tv_alert_dh)).setText(
                    GGDateTimeUtils.getFormatedDateTime(_ctx,new Date(a.getDate())));
            Pair<Integer,String> pm =a.getAlertPicAndMsg(_ctx);
            ((TextView)item.findViewById(R.id.tv_alert_title)).setText(pm.second);
            ((ImageView)item.findViewById(R.id.iv_alert_pic)).setImageResource(pm.first);
            // The visibility icon is hidden for every alert here.
            item.findViewById(R.id.iv_alert_visible).setVisibility(View.GONE);
            l.addView(item);
        }
    }

    /**
     * Replaces the list reference and triggers a redraw. Like any adapter change, it has to run on
     * the UI thread.
     */
    public void changeEquips(ArrayList<GPSEquip> equips) {
        _equips = equips;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private static class ItemViewHolder {
        TextView tv_name;
        TextView tv_indi;
        TextView tv_tlf;
        TextView tv_loc;
        TextView tv_dhgps;
        Button bt_locsync;
        Button bt_config;
        Button bt_hist;
        LinearLayout ll_alerts;
        ImageButton ib_close;
    }
}
