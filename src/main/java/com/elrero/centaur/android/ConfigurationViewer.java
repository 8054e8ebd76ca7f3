/*
 * Shows the current VPN configuration from GlobalState as a read-only expandable list. Group 0 is
 * the global configuration and each further group is one tunnel tag. Rows come from the FILE
 * parser's confKeys table, filtered by each entry's showInView. Global entries appear only in
 * group 0 and tag entries only under tags. Diff entries always appear in group 0 but under a tag
 * only when the tagged value differs from the global one. Values are read reflectively by entry
 * key, and getChildrenCount and getChild apply the same filter, so changing one without the other
 * misaligns rows.
 */
package com.elrero.centaur.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.util.Collection;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConfigurationViewer extends MIActivity{

    private static final String TAG = "MIVPNRestrictionEditor";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.profile_toolbar_text);

        // The two-argument getDrawable overload with a null theme needs API 21, which the
        // class-level TargetApi annotation covers.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_18dp, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        } );

        updateExpandableUI(true);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // update UI
    private boolean updateExpandableUI(boolean TODO) {
        GlobalState gs = (GlobalState) getApplication();
        // The application object is cast to GlobalState, and the adapter keeps the configuration
        // it returns at this moment.
        ExpandableListAdapter confAdapter = new ConfigurationAdapter(this, gs.getVpnConfig());
        ExpandableListView confView = (ExpandableListView) findViewById(R.id.conf_view);

        confView.setAdapter(confAdapter);
        // Group 0 is always the global configuration, so it opens expanded while tag groups start
        // collapsed.
        confView.expandGroup(0);

        return true;
    }

    private boolean updateUI(boolean fromUI) {
        GlobalState gs = (GlobalState) getApplication();
        VpnConfiguration cfg = gs.getVpnConfig();

        // Null values become empty text and semicolon-joined lists are split one item per line.
        // Empty DNS servers and split domains, and missing Sentry certificates, show bracketed
        // placeholders instead. Enable-user-control reads yes when unset, while bypass and pinning
        // read no when unset. The three keepalive fields show disabled unless keep-idle is
        // positive.
        if (fromUI) {
            MiLog.i(TAG, "UpdateUI is writing to UI");
            ((TextView) findViewById(R.id.id_server)).setText(cfg.getServer() == null ? "" : cfg.getServer());
            ((TextView) findViewById(R.id.id_whitelist)).setText(cfg.getAllowedAppString() == null ? "" : cfg.getAllowedAppString().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_blacklist)).setText(cfg.getDisallowedAppString() == null ? "" : cfg.getDisallowedAppString().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_bypass)).setText(getString((cfg.getAllowBypass() != null && cfg.getAllowBypass()) ? R.string.yes : R.string.no));
            ((TextView) findViewById(R.id.id_routes)).setText(cfg.getAddedRoutesString() == null ? "" : cfg.getAddedRoutesString().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_dnsServers)).setText((cfg.getDNSResolverIPString() == null || cfg.getDNSResolverIPString().length() == 0) ? "<Sentry provided IPs>" : cfg.getDNSResolverIPString().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_splitDNSList)).setText((cfg.getSplitDomainsListAsString() == null || cfg.getSplitDomainsListAsString().length() == 0) ? "<all DNS requests through VPN>" : cfg.getSplitDomainsListAsString().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_splitDNSDeviceIP)).setText((cfg.getSplitDNSDeviceIP() == null || cfg.getSplitDNSDeviceIP().length() == 0) ? "" : cfg.getSplitDNSDeviceIP().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_searchDomains)).setText(cfg.getSearchDomainString() == null ? "" : cfg.getSearchDomainString().replace(";", "\n"));
            ((TextView) findViewById(R.id.id_sentryService)).setText(cfg.getSentryService() == null ? "" : cfg.getSentryService());
            ((TextView) findViewById(R.id.id_port)).setText(cfg.getSentryPort() == null ? "" : cfg.getSentryPort().toString());
            ((TextView) findViewById(R.id.id_deviceUUID)).setText(cfg.getDeviceUUID() == null ? "" : cfg.getDeviceUUID());
            ((TextView) findViewById(R.id.id_configUUID)).setText(cfg.getConfigUUID() == null ? "" : cfg.getConfigUUID());
            ((TextView) findViewById(R.id.id_auth)).setText(cfg.getAuthName() == null ? "" : cfg.getAuthName());
            ((TextView) findViewById(R.id.id_client_cert)).setText(cfg.getClientCertificateCN() == null ? "" : cfg.getClientCertificateCN());
            ((TextView) findViewById(R.id.id_sentry_cert)).setText(cfg.getSentryCertificateCN() == null ? "<not provided>" : cfg.getSentryCertificateCN());
            ((TextView) findViewById(R.id.id_sentry_issuer_cert)).setText(cfg.getSentryCertificateIssuerCN() == null ? "<not provided>" : cfg.getSentryCertificateIssuerCN());
            ((TextView) findViewById(R.id.id_disablePinning)).setText((cfg.isDisablePinning() != null && cfg.isDisablePinning()) ? R.string.yes : R.string.no);
            ((TextView) findViewById(R.id.id_enableUserControl)).setText((cfg.isEnableUserControl() == null || cfg.isEnableUserControl()) ? R.string.yes : R.string.no);
            ((TextView) findViewById(R.id.id_allowPacketCapture)).setText(cfg.getAllowCapture() ? R.string.yes : R.string.no);
            ((TextView) findViewById(R.id.id_tcpIdle)).setText(cfg.getTcpIdleTmoMs() == null ? "" : cfg.getTcpIdleTmoMs().toString());
            ((TextView) findViewById(R.id.id_mtu)).setText(cfg.getMTU() == null ? "" : cfg.getMTU().toString());
            ((TextView) findViewById(R.id.id_email)).setText(cfg.getDebugInfoRecipient() == null ? "" : cfg.getDebugInfoRecipient());
            ((TextView) findViewById(R.id.id_quickRetryMaxAttempts)).setText(cfg.getQuickRetryMaxAttempts() == null ? "" : cfg.getQuickRetryMaxAttempts().toString());
            ((TextView) findViewById(R.id.id_quickRetryIntervalSec)).setText(cfg.getQuickRetryIntervalSec() == null ? "" : cfg.getQuickRetryIntervalSec().toString());
            ((TextView) findViewById(R.id.id_slowRetryIntervalSec)).setText(cfg.getSlowRetryIntervalSec() == null ? "" : cfg.getSlowRetryIntervalSec().toString());
            ((TextView) findViewById(R.id.id_appRunningCheckIntervalSec)).setText(cfg.getAppRunningCheckIntervalSec() == null ? "" : cfg.getAppRunningCheckIntervalSec().toString());
            ((TextView) findViewById(R.id.id_tcpKeepIdleSec)).setText((cfg.getTcpKeepIdleSec() > 0 ? cfg.getTcpKeepIdleSec().toString() : "<disabled>"));
            ((TextView) findViewById(R.id.id_tcpKeepCount)).setText((cfg.getTcpKeepIdleSec() > 0 ? cfg.getTcpKeepCount().toString() : "<disabled>"));
            ((TextView) findViewById(R.id.id_tcpKeepIntervalSec)).setText((cfg.getTcpKeepIdleSec() > 0 ? cfg.getTcpKeepIntervalSec().toString() : "<disabled>"));
            ((TextView) findViewById(R.id.id_defaultMaxLogSize)).setText(cfg.getDefaultMaxLogSize().toString());
            ((TextView) findViewById(R.id.id_defaultMaxNumLogs)).setText(cfg.getDefaultMaxNumLogs().toString());
            ((TextView) findViewById(R.id.id_defaultMaxPcapSize)).setText(cfg.getDefaultMaxPcapSize().toString());
            ((TextView) findViewById(R.id.id_defaultMaxNumPcaps)).setText(cfg.getDefaultMaxNumPcaps().toString());
            ((TextView) findViewById(R.id.id_trafficVerboseLog)).setText(cfg.getTrafficVerboseLog().toString());
        }

        return true;
    }

    /**
     * Maps the configuration onto groups and rows for the expandable list. It recomputes row
     * visibility on every count or lookup instead of caching it, so tag values are re-read each
     * time the list asks.
     */
    class ConfigurationAdapter extends BaseExpandableListAdapter {
        Context context;
        VpnConfiguration vpnCfg;
        /**
         * Collection.toArray gives a snapshot of the tunnel tags taken at construction; index i
         * holds the tag shown as group i + 1.
         */
        Object[] tags;
        /**
         * Used only for its confKeys table, which fixes the row order and each row's visibility
         * rule.
         */
        ConfigurationParser cfgParser;

        ConfigurationAdapter(Context context, VpnConfiguration cfg) {
            this.context = context;
            this.vpnCfg = cfg;
            tags = cfg.getTunnelTags().toArray();
            cfgParser = ConfigurationParserFactory.getParser(ConfigurationParserFactory.CfgParserType.FILE);
        }

        public int getGroupCount() {
            // The extra group is the global configuration at position 0; with no tags the list has
            // a single group.
            return tags.length + 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the confKeys entries visible in this group. Example: entries A global, B tag,
            // C diff whose tagged value differs and D diff equal give group 0 the rows A, C, D, a
            // count of 3, and a tag group the rows B, C, a count of 2.
            Object oTag = getGroup(groupPosition);

            int num = 0;
            for(ConfigurationParser.CfgEntry cfgEntry : cfgParser.confKeys) {
                if(cfgEntry.showInView == ConfigurationParser.CfgShow.SHOW_IN_GLOBAL && oTag == VpnConfiguration.TAG_GLOBAL) {
                    num++;
                } else if(cfgEntry.showInView == ConfigurationParser.CfgShow.SHOW_FOR_TAG && oTag != VpnConfiguration.TAG_GLOBAL) {
                    num++;
                } else if (cfgEntry.showInView == ConfigurationParser.CfgShow.SHOW_FOR_DIFF) {
                    if (oTag == VpnConfiguration.TAG_GLOBAL) {
                        num++;
                        continue;
                    }
                    // Under a tag, a diff entry needs its field resolved by key so that the global
                    // and tagged values can be compared.
                    ConfigurationParser.GSField field = ConfigurationParser.GSField.find(VpnConfiguration.class, cfgEntry.key, true);
                    if (field == null) {
                      // A diff key with no matching field ends counting here, and getChild stops
                      // at the same entry, so the positions they agree on stay consistent.
                      return num;
                    }
                    try {
                        Object defValue = field.get(vpnCfg);
                        // If reading either value throws, the exception is reported and the entry
                        // is treated as not differing, so it is not counted.
                        Object tagValue = field.get(vpnCfg.getTaggedConfiguration(oTag));
                        if(!UtilHelper.areEqual(defValue, tagValue)) {
                            num++;
                        }
                    } catch (Exception e) {
                        MiLog.reportException(TAG, e);
                    }
                }
            }
            return num;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group 0 maps to the TAG_GLOBAL marker, which this adapter compares by reference;
            // group n maps to tags[n - 1].
            return groupPosition == 0 ? VpnConfiguration.TAG_GLOBAL : tags[groupPosition - 1];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object oTag = getGroup(groupPosition);
            // offset starts at childPosition + 1 and drops by one for each visible entry, so the
            // entry that brings it to zero is the requested child. Example: childPosition 1 in a
            // tag group whose visible entries are B then C ends at C.
            int offset = childPosition + 1;

            ConfigurationParser.CfgEntry retval = null;
            for(ConfigurationParser.CfgEntry cfgEntry : cfgParser.confKeys) {
                if(cfgEntry.showInView == ConfigurationParser.CfgShow.SHOW_IN_GLOBAL && oTag == VpnConfiguration.TAG_GLOBAL) {
                    offset--;
                } else if(cfgEntry.showInView == ConfigurationParser.CfgShow.SHOW_FOR_TAG && oTag != VpnConfiguration.TAG_GLOBAL) {
                    offset--;
                } else if (cfgEntry.showInView == ConfigurationParser.CfgShow.SHOW_FOR_DIFF) {
                    if (oTag == VpnConfiguration.TAG_GLOBAL) {
                        offset--;
                    } else {
                        ConfigurationParser.GSField field = ConfigurationParser.GSField.find(VpnConfiguration.class, cfgEntry.key, true);
                        if (field == null) {
                            // Returns null when the walk reaches an unresolvable diff key first;
                            // getChildrenCount stops counting at the same key, so positions below
                            // its count are matched before this point.
                            return retval;
                        }
                        try {
                            Object defValue = field.get(vpnCfg);
                            Object tagValue = field.get(vpnCfg.getTaggedConfiguration(oTag));
                            if (!UtilHelper.areEqual(defValue, tagValue)) {
                                offset--;
                            }
                        } catch (Exception e) {
                            // As in getChildrenCount, a failed read leaves offset unchanged, so
                            // both methods skip the same entries.
                            MiLog.reportException(TAG, e);
                        }
                    }
                }
                // offset can only reach zero right after a decrement, so the matched entry is
                // always one the filter counted as visible.
                if (offset == 0) {
                    retval = cfgEntry;
                    break;
                }
            }
            return retval;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, so they repeat across groups and shift when diff rows
            // appear or vanish; hasStableIds below reports false.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Holds the row's two text views and is stored as the view's tag, so a recycled row skips
         * findViewById.
         */
        class RowHolder {
            TextView label;
            TextView value;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Object oTag = getGroup(groupPosition);
            // Inflated only when there is no recycled view; both texts are set bold once here and
            // stay bold on reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.configuration_group, null);
                RowHolder rh = new RowHolder();
                rh.label = (TextView)convertView.findViewById(R.id.conf_group_label);
                rh.label.setTypeface(null, Typeface.BOLD);
                rh.value = (TextView)convertView.findViewById(R.id.conf_group_value);
                rh.value.setTypeface(null, Typeface.BOLD);
                convertView.setTag(rh);
            }

            RowHolder rowHolder = (RowHolder)convertView.getTag();
            rowHolder.label.setText(oTag.toString());
            // The global group shows a fixed caption, while a tag group shows the server
            // configured for that tag.
            rowHolder.value.setText(oTag == VpnConfiguration.TAG_GLOBAL ? "Configuration" : vpnCfg.getTaggedServer(oTag));

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            Object oTag = getGroup(groupPosition);
            // The entry resolved for this position supplies both the label, which is its raw key,
            // and the field read below.
            ConfigurationParser.CfgEntry cfgEntry = (ConfigurationParser.CfgEntry)getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.configuration_item, null);
                RowHolder rh = new RowHolder();
                rh.label = (TextView)convertView.findViewById(R.id.conf_item_label);
                rh.value = (TextView)convertView.findViewById(R.id.conf_item_value);
                convertView.setTag(rh);
            }

            RowHolder rowHolder = (RowHolder)convertView.getTag();
            rowHolder.label.setText(cfgEntry.key);
            TextView txtItem = rowHolder.value;
            // a recycled row must not keep the value of the entry it showed before
            txtItem.setText("");

            // The field is found by the entry's key; when no field matches, the value stays blank.
            ConfigurationParser.GSField field = ConfigurationParser.GSField.find(VpnConfiguration.class, cfgEntry.key, true);
            try {
                if (field != null) {
                    Object val = null;
                    // Global rows read the base configuration and tag rows the per-tag one, so a
                    // diff row under a tag shows the overriding value.
                    if (oTag == VpnConfiguration.TAG_GLOBAL) {
                        val = field.get(vpnCfg);
                    } else {
                        val = field.get(vpnCfg.getTaggedConfiguration(oTag));
                    }
                    // Null, Integer zero and empty collections all show the entry's showForZero
                    // text, so an unset value and a zero look the same in the list.
                    if(val == null) {
                        txtItem.setText(cfgEntry.showForZero);
                    } else if(val instanceof Boolean) {
                        // Booleans show the localized yes or no strings rather than true or false.
                        txtItem.setText(((Boolean) val).booleanValue() ? R.string.yes : R.string.no);
                    } else if (val instanceof Integer) {
                        if(((Integer) val).intValue() == 0) {
                            txtItem.setText(cfgEntry.showForZero);
                        } else {
                            txtItem.setText(val.toString());
                        }
                    } else if (val instanceof Collection<?>) {
                        if(((Collection<?>) val).size() == 0) {
                            txtItem.setText(cfgEntry.showForZero);
                        } else {
                            // Semicolons in the text that list2String produces become line breaks,
                            // so each element gets its own line.
                            txtItem.setText(VpnConfiguration.list2String((Collection<?>)val).replace(";", "\n"));
                        }
                    } else {
                        // Every other type, such as a String or Long, shows its toString form; an
                        // empty string stays empty rather than showing showForZero.
                        txtItem.setText(val.toString());
                    }
                }
            } catch (Exception e) {
                // A failed reflective read is reported and the row keeps the empty value set
                // above.
                MiLog.reportException(TAG, e);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are display-only, so no child can be selected.
            return false;
        }
    }
}
