/*
 * Reads and writes route profiles and their ordered route rules in the route_profiles and
 * route_rules tables through a shared RoomDatabase. Two insert adapters and one update adapter are
 * built once in the constructor and reused for entity writes. Every other method prepares its own
 * SQL inside a performBlocking lambda and returns that lambda's value. Three static helpers take a
 * connection directly and are shared by allIds, rulesOf and referencedOutboundIds. Profiles link
 * to rules through route_rules.route_profile_id. Outbound ids appear both as a profile's
 * default_outbound_id and as each rule's outbound_id, and the replace methods rewrite these
 * columns.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;

import androidx.room.util.SQLiteConnectionUtil;

/**
 * Room access for the route_profiles and route_rules tables. Every method runs its SQL through
 * DBUtil.performBlocking: reads pass (true, false) and writes pass (false, true), and a new
 * method should keep that split. Each prepared statement is closed in a finally block, so a
 * failing bind or step does not leave it open.
 */
public final class RouteDao_Impl implements RouteDao {
   /**
    * Database that every method passes to DBUtil.performBlocking. It is set once in the
    * constructor and never reassigned.
    */
   private final RoomDatabase __db;
   /**
    * Insert adapter for route_profiles, used only by insertProfile.
    */
   private final EntityInsertAdapter __insertAdapterOfRouteProfileEntity;
   /**
    * Insert adapter for route_rules, used only by insertRules.
    */
   private final EntityInsertAdapter __insertAdapterOfRouteRuleEntity;
   /**
    * Update adapter for route_profiles, used only by updateProfile. It matches rows by id.
    */
   private final EntityDeleteOrUpdateAdapter __updateAdapterOfRouteProfileEntity;

   /**
    * Builds all three adapters now, so that each later write only binds values into SQL that is
    * already fixed.
    */
   public RouteDao_Impl(RoomDatabase database) {
      this.__db = database;
      this.__insertAdapterOfRouteProfileEntity = new EntityInsertAdapter() {
         protected String createQuery() {
            // nullif(?, 0) turns an entity id of 0 into NULL, so SQLite picks the row id itself. A
            // nonzero id is inserted as given, and OR ABORT makes the insert fail rather than
            // overwrite when that id already exists.
            return "INSERT OR ABORT INTO `route_profiles` (`id`,`name`,`default_outbound_id`,`is_remote`,`remote_url`,`auto_update`,`remote_last_update`,`is_raw`,`raw_route`,`prevent_modifications`,`endpoint_profile_ids`,`inner_hop_endpoint_ids`,`dns_json`,`custom_dns`,`source_gid`,`remote_rules`,`display_order`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         protected void bind(SQLiteStatement statement, RouteProfileEntity entity) {
            // Placeholder positions must match the column order in createQuery. Adding a column
            // means adding it in both places, at the same index, and again in the update adapter.
            statement.bindLong(1, entity.getId());
            statement.bindText(2, entity.getName());
            statement.bindLong(3, entity.getDefaultOutboundId());
            // One scratch byte is reused for every boolean column. Each boolean is stored as 1 or
            // 0, so true is bound as 1 and false as 0.
            byte value;
            if (entity.isRemote()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(4, (long)value);
            statement.bindText(5, entity.getRemoteUrl());
            if (entity.getAutoUpdate()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(6, (long)value);
            statement.bindLong(7, entity.getRemoteLastUpdate());
            if (entity.isRaw()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(8, (long)value);
            statement.bindText(9, entity.getRawRoute());
            if (entity.getPreventModifications()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(10, (long)value);
            statement.bindText(11, entity.getEndpointProfileIds());
            statement.bindText(12, entity.getInnerHopEndpointIds());
            statement.bindText(13, entity.getDnsJson());
            if (entity.getCustomDns()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(14, (long)value);
            statement.bindLong(15, entity.getSourceGid());
            // remote_rules is the only profile column bound through an explicit null check, and
            // the readers below treat it the same way with isNull. A null value is stored as SQL
            // NULL, not as text.
            if (entity.getRemoteRules() == null) {
               statement.bindNull(16);
            } else {
               statement.bindText(16, entity.getRemoteRules());
            }

            // display_order is bound last, at position 17, matching the seventeenth column in the
            // insert list.
            statement.bindLong(17, entity.getDisplayOrder());
         }

         public void bind(SQLiteStatement statement, Object entity) {
            this.bind(statement, (RouteProfileEntity)entity);
         }
      };
      // Rule rows have no id column in this insert, so every one of the 46 values comes from the
      // entity. Rows are told apart by route_profile_id and rule_order.
      this.__insertAdapterOfRouteRuleEntity = new EntityInsertAdapter() {
         protected String createQuery() {
            return "INSERT OR ABORT INTO `route_rules` (`route_profile_id`,`rule_order`,`name`,`type`,`ip_version`,`network`,`protocol`,`inbound_json`,`domain_json`,`domain_suffix_json`,`domain_keyword_json`,`domain_regex_json`,`source_ip_cidr_json`,`source_ip_is_private`,`ip_cidr_json`,`ip_is_private`,`source_port_json`,`source_port_range_json`,`port_json`,`port_range_json`,`process_name_json`,`process_path_json`,`process_path_regex_json`,`package_name_json`,`rule_set_json`,`invert`,`outbound_id`,`action`,`reject_method`,`no_drop`,`override_address`,`override_port`,`sniffers_json`,`sniff_override_dest`,`strategy`,`wifi_ssid_json`,`wifi_bssid_json`,`tls_spoof`,`tls_spoof_method`,`network_type_json`,`network_is_expensive`,`package_name_regex_json`,`tls_fragment`,`tls_fragment_fallback_delay`,`tls_record_fragment`,`disabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         protected void bind(SQLiteStatement statement, RouteRuleEntity entity) {
            statement.bindLong(1, entity.getRouteProfileId());
            // rule_order and type are ints on the entity and are widened to long for binding. The
            // readers narrow them back with an (int) cast.
            statement.bindLong(2, (long)entity.getRuleOrder());
            statement.bindText(3, entity.getName());
            statement.bindLong(4, (long)entity.getType());
            statement.bindText(5, entity.getIpVersion());
            statement.bindText(6, entity.getNetwork());
            statement.bindText(7, entity.getProtocol());
            statement.bindText(8, entity.getInboundJson());
            statement.bindText(9, entity.getDomainJson());
            statement.bindText(10, entity.getDomainSuffixJson());
            statement.bindText(11, entity.getDomainKeywordJson());
            statement.bindText(12, entity.getDomainRegexJson());
            statement.bindText(13, entity.getSourceIpCidrJson());
            // The same 1/0 encoding as for profiles applies to every boolean rule column bound
            // below, from position 14 through 46.
            byte value;
            if (entity.getSourceIpIsPrivate()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(14, (long)value);
            statement.bindText(15, entity.getIpCidrJson());
            if (entity.getIpIsPrivate()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(16, (long)value);
            statement.bindText(17, entity.getSourcePortJson());
            statement.bindText(18, entity.getSourcePortRangeJson());
            statement.bindText(19, entity.getPortJson());
            statement.bindText(20, entity.getPortRangeJson());
            statement.bindText(21, entity.getProcessNameJson());
            statement.bindText(22, entity.getProcessPathJson());
            statement.bindText(23, entity.getProcessPathRegexJson());
            statement.bindText(24, entity.getPackageNameJson());
            statement.bindText(25, entity.getRuleSetJson());
            if (entity.getInvert()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(26, (long)value);
            statement.bindLong(27, entity.getOutboundId());
            statement.bindText(28, entity.getAction());
            statement.bindText(29, entity.getRejectMethod());
            if (entity.getNoDrop()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(30, (long)value);
            statement.bindText(31, entity.getOverrideAddress());
            statement.bindText(32, entity.getOverridePort());
            statement.bindText(33, entity.getSniffersJson());
            if (entity.getSniffOverrideDest()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(34, (long)value);
            statement.bindText(35, entity.getStrategy());
            statement.bindText(36, entity.getWifiSsidJson());
            statement.bindText(37, entity.getWifiBssidJson());
            statement.bindText(38, entity.getTlsSpoof());
            statement.bindText(39, entity.getTlsSpoofMethod());
            statement.bindText(40, entity.getNetworkTypeJson());
            if (entity.getNetworkIsExpensive()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(41, (long)value);
            statement.bindText(42, entity.getPackageNameRegexJson());
            if (entity.getTlsFragment()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(43, (long)value);
            statement.bindText(44, entity.getTlsFragmentFallbackDelay());
            if (entity.getTlsRecordFragment()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(45, (long)value);
            if (entity.getDisabled()) {
               value = 1;
            } else {
               value = 0;
            }

            // disabled is the forty-sixth and last placeholder. A new rule column must be appended
            // to both the column list and this bind sequence, and must also be read in
            // queryRulesOf and allRules.
            statement.bindLong(46, (long)value);
         }

         public void bind(SQLiteStatement statement, Object entity) {
            this.bind(statement, (RouteRuleEntity)entity);
         }
      };
      // Rewrites every column of the profile row whose id equals the entity's id. A profile that
      // is not yet stored matches no row and changes nothing.
      this.__updateAdapterOfRouteProfileEntity = new EntityDeleteOrUpdateAdapter() {
         protected String createQuery() {
            // id appears both in SET and in WHERE, so the row is matched and written back with the
            // same id. This needs 18 placeholders for 17 columns.
            return "UPDATE OR ABORT `route_profiles` SET `id` = ?,`name` = ?,`default_outbound_id` = ?,`is_remote` = ?,`remote_url` = ?,`auto_update` = ?,`remote_last_update` = ?,`is_raw` = ?,`raw_route` = ?,`prevent_modifications` = ?,`endpoint_profile_ids` = ?,`inner_hop_endpoint_ids` = ?,`dns_json` = ?,`custom_dns` = ?,`source_gid` = ?,`remote_rules` = ?,`display_order` = ? WHERE `id` = ?";
         }

         protected void bind(SQLiteStatement statement, RouteProfileEntity entity) {
            // is_remote is worked out before any bind here, unlike in the insert adapter. Binding
            // order does not matter, because each value goes to a numbered position.
            byte value;
            if (entity.isRemote()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(1, entity.getId());
            statement.bindText(2, entity.getName());
            statement.bindLong(3, entity.getDefaultOutboundId());
            statement.bindLong(4, (long)value);
            statement.bindText(5, entity.getRemoteUrl());
            if (entity.getAutoUpdate()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(6, (long)value);
            statement.bindLong(7, entity.getRemoteLastUpdate());
            if (entity.isRaw()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(8, (long)value);
            statement.bindText(9, entity.getRawRoute());
            if (entity.getPreventModifications()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(10, (long)value);
            statement.bindText(11, entity.getEndpointProfileIds());
            statement.bindText(12, entity.getInnerHopEndpointIds());
            statement.bindText(13, entity.getDnsJson());
            if (entity.getCustomDns()) {
               value = 1;
            } else {
               value = 0;
            }

            statement.bindLong(14, (long)value);
            statement.bindLong(15, entity.getSourceGid());
            if (entity.getRemoteRules() == null) {
               statement.bindNull(16);
            } else {
               statement.bindText(16, entity.getRemoteRules());
            }

            statement.bindLong(17, entity.getDisplayOrder());
            // Position 18 is the WHERE id, bound with the same entity id as position 1.
            statement.bindLong(18, entity.getId());
         }

         public void bind(SQLiteStatement statement, Object entity) {
            this.bind(statement, (RouteProfileEntity)entity);
         }
      };
   }

   /**
    * Returns an empty list because every column is handled with bindLong, bindText, getLong or
    * getText, so no type converters are needed.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   /**
    * Removes every rule of one profile. The route_profiles row itself is not touched.
    */
   public void deleteRules(long routeProfileId) {
      // The statement is closed in finally even when step throws. The lambda returns null because
      // this method gives no result.
      DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         SQLiteStatement statement = connection.prepare("DELETE FROM route_rules WHERE route_profile_id = ?");
         try {
            statement.bindLong(1, routeProfileId);
            statement.step();
         } finally {
            statement.close();
         }
         return null;
      });
   }

   /**
    * Nothing in this class ties deleteRules and insertRules together. A caller that replaces a
    * profile's rule set decides their order, and rules whose route_profile_id and rule_order
    * already exist are inserted again beside the old ones unless a constraint stops them.
    */
   public void insertRules(List<RouteRuleEntity> rules) {
      DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         // The adapter binds and runs the insert once for each element of rules. An empty list
         // writes nothing.
         this.__insertAdapterOfRouteRuleEntity.insert(connection, rules);
         return null;
      });
   }

   /**
    * Returns the ids of profiles whose source_gid equals the argument, in ascending id order. It
    * returns an empty list when none match.
    */
   public List<Long> ownedBy(long sourceGid) {
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         SQLiteStatement statement = connection.prepare("SELECT id FROM route_profiles WHERE source_gid = ? ORDER BY id");
         try {
            statement.bindLong(1, sourceGid);
            // Collects column 0 of each row, boxed as Long.
            ArrayList ids = new ArrayList();

            while(statement.step()) {
               ids.add(Long.valueOf(statement.getLong(0)));
            }

            return ids;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Static and taking a connection, so it can run inside any performBlocking lambda. In the code
    * shown it serves allIds.
    */
   private static List queryAllIds(SQLiteConnection connection) {
      // Orders by display_order and breaks ties by id. For example, profiles (id 4, order 0), (id
      // 2, order 1) and (id 7, order 1) come back as 4, 2, 7. allProfiles uses the same ordering.
      SQLiteStatement statement = connection.prepare("SELECT id FROM route_profiles ORDER BY display_order, id");
      try {
         ArrayList ids = new ArrayList();

         while(statement.step()) {
            ids.add(Long.valueOf(statement.getLong(0)));
         }

         return ids;
      } finally {
         statement.close();
      }
   }

   /**
    * Gathers every outbound id that a rule or a profile default points to. The result serves
    * referencedOutboundIds.
    */
   private static List queryReferencedOutboundIds(SQLiteConnection connection) {
      // The > 0 filters drop 0 and negative ids. UNION also removes duplicates, so an id used by
      // two rules and one profile default appears once. With no ORDER BY, the order of the list is
      // not fixed.
      SQLiteStatement statement = connection.prepare("SELECT outbound_id FROM route_rules WHERE outbound_id > 0 UNION SELECT default_outbound_id FROM route_profiles WHERE default_outbound_id > 0");
      try {
         ArrayList ids = new ArrayList();

         while(statement.step()) {
            ids.add(Long.valueOf(statement.getLong(0)));
         }

         return ids;
      } finally {
         statement.close();
      }
   }

   /**
    * Static reader behind rulesOf. It returns one profile's rules in ascending rule_order, and an
    * empty list when the profile has none.
    */
   private static List queryRulesOf(long routeProfileId, SQLiteConnection connection) {
      // SELECT * means columns are found by name below, not by position. A change to the table's
      // column order therefore does not break these reads.
      SQLiteStatement statement = connection.prepare("SELECT * FROM route_rules WHERE route_profile_id = ? ORDER BY rule_order");
      try {
         statement.bindLong(1, routeProfileId);
         // Each lookup throws if the result set lacks that column. A renamed or missing column
         // fails here, before any row is read.
         int routeProfileIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "route_profile_id");
         int ruleOrderColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "rule_order");
         int nameColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
         int typeColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
         int ipVersionColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ip_version");
         int networkColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "network");
         int protocolColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "protocol");
         int inboundJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "inbound_json");
         int domainJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_json");
         int domainSuffixJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_suffix_json");
         int domainKeywordJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_keyword_json");
         int domainRegexJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_regex_json");
         int sourceIpCidrJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_ip_cidr_json");
         int sourceIpIsPrivateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_ip_is_private");
         int ipCidrJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ip_cidr_json");
         int ipIsPrivateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ip_is_private");
         int sourcePortJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_port_json");
         int sourcePortRangeJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_port_range_json");
         int portJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "port_json");
         int portRangeJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "port_range_json");
         int processNameJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "process_name_json");
         int processPathJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "process_path_json");
         int processPathRegexJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "process_path_regex_json");
         int packageNameJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "package_name_json");
         int ruleSetJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "rule_set_json");
         int invertColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "invert");
         int outboundIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "outbound_id");
         int actionColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "action");
         int rejectMethodColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "reject_method");
         int noDropColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "no_drop");
         int overrideAddressColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "override_address");
         int overridePortColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "override_port");
         int sniffersJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sniffers_json");
         int sniffOverrideDestColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sniff_override_dest");
         int strategyColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "strategy");
         int wifiSsidJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "wifi_ssid_json");
         int wifiBssidJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "wifi_bssid_json");
         int tlsSpoofColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_spoof");
         int tlsSpoofMethodColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_spoof_method");
         int networkTypeJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "network_type_json");
         int networkIsExpensiveColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "network_is_expensive");
         int packageNameRegexJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "package_name_regex_json");
         int tlsFragmentColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_fragment");
         int tlsFragmentFallbackDelayColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_fragment_fallback_delay");
         int tlsRecordFragmentColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_record_fragment");
         int disabledColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "disabled");
         // The list stays empty when step returns false on the first call.
         ArrayList rules = new ArrayList();

         // The constructor arguments follow the same 46-column order as the insert adapter.
         // Boolean columns are read as (int) value != 0, so any nonzero stored value, such as 2,
         // becomes true.
         while(statement.step()) {
            rules.add(new RouteRuleEntity(
                  statement.getLong(routeProfileIdColumn),
                  (int)statement.getLong(ruleOrderColumn),
                  statement.getText(nameColumn),
                  (int)statement.getLong(typeColumn),
                  statement.getText(ipVersionColumn),
                  statement.getText(networkColumn),
                  statement.getText(protocolColumn),
                  statement.getText(inboundJsonColumn),
                  statement.getText(domainJsonColumn),
                  statement.getText(domainSuffixJsonColumn),
                  statement.getText(domainKeywordJsonColumn),
                  statement.getText(domainRegexJsonColumn),
                  statement.getText(sourceIpCidrJsonColumn),
                  (int)statement.getLong(sourceIpIsPrivateColumn) != 0,
                  statement.getText(ipCidrJsonColumn),
                  (int)statement.getLong(ipIsPrivateColumn) != 0,
                  statement.getText(sourcePortJsonColumn),
                  statement.getText(sourcePortRangeJsonColumn),
                  statement.getText(portJsonColumn),
                  statement.getText(portRangeJsonColumn),
                  statement.getText(processNameJsonColumn),
                  statement.getText(processPathJsonColumn),
                  statement.getText(processPathRegexJsonColumn),
                  statement.getText(packageNameJsonColumn),
                  statement.getText(ruleSetJsonColumn),
                  (int)statement.getLong(invertColumn) != 0,
                  statement.getLong(outboundIdColumn),
                  statement.getText(actionColumn),
                  statement.getText(rejectMethodColumn),
                  (int)statement.getLong(noDropColumn) != 0,
                  statement.getText(overrideAddressColumn),
                  statement.getText(overridePortColumn),
                  statement.getText(sniffersJsonColumn),
                  (int)statement.getLong(sniffOverrideDestColumn) != 0,
                  statement.getText(strategyColumn),
                  statement.getText(wifiSsidJsonColumn),
                  statement.getText(wifiBssidJsonColumn),
                  statement.getText(tlsSpoofColumn),
                  statement.getText(tlsSpoofMethodColumn),
                  statement.getText(networkTypeJsonColumn),
                  (int)statement.getLong(networkIsExpensiveColumn) != 0,
                  statement.getText(packageNameRegexJsonColumn),
                  (int)statement.getLong(tlsFragmentColumn) != 0,
                  statement.getText(tlsFragmentFallbackDelayColumn),
                  (int)statement.getLong(tlsRecordFragmentColumn) != 0,
                  (int)statement.getLong(disabledColumn) != 0));
         }

         // The statement is closed in finally after the list is returned, so the caller never
         // holds an open statement.
         return rules;
      } finally {
         statement.close();
      }
   }

   /**
    * Runs the shared helper in a read-only performBlocking call.
    */
   public List<Long> allIds() {
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         return queryAllIds(connection);
      });
   }

   /**
    * Loads every profile in display order, with ties broken by id, and maps each row to a
    * RouteProfileEntity.
    */
   public List<RouteProfileEntity> allProfiles() {
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         // The ORDER BY matches queryAllIds, so the ids from allIds line up with this list
         // position by position when no write happens between the two calls.
         SQLiteStatement statement = connection.prepare("SELECT * FROM route_profiles ORDER BY display_order, id");
         try {
            int idColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int nameColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
            int defaultOutboundIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "default_outbound_id");
            int isRemoteColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "is_remote");
            int remoteUrlColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remote_url");
            int autoUpdateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "auto_update");
            int remoteLastUpdateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remote_last_update");
            int isRawColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "is_raw");
            int rawRouteColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "raw_route");
            int preventModificationsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "prevent_modifications");
            int endpointProfileIdsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "endpoint_profile_ids");
            int innerHopEndpointIdsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "inner_hop_endpoint_ids");
            int dnsJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "dns_json");
            int customDnsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "custom_dns");
            int sourceGidColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_gid");
            int remoteRulesColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remote_rules");
            int displayOrderColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "display_order");
            ArrayList profiles = new ArrayList();

            // Only remote_rules is checked with isNull before reading. Every other text column is
            // read directly with getText.
            while(statement.step()) {
               profiles.add(new RouteProfileEntity(
                     statement.getLong(idColumn),
                     statement.getText(nameColumn),
                     statement.getLong(defaultOutboundIdColumn),
                     (int)statement.getLong(isRemoteColumn) != 0,
                     statement.getText(remoteUrlColumn),
                     (int)statement.getLong(autoUpdateColumn) != 0,
                     statement.getLong(remoteLastUpdateColumn),
                     (int)statement.getLong(isRawColumn) != 0,
                     statement.getText(rawRouteColumn),
                     (int)statement.getLong(preventModificationsColumn) != 0,
                     statement.getText(endpointProfileIdsColumn),
                     statement.getText(innerHopEndpointIdsColumn),
                     statement.getText(dnsJsonColumn),
                     (int)statement.getLong(customDnsColumn) != 0,
                     statement.getLong(sourceGidColumn),
                     statement.isNull(remoteRulesColumn) ? null : statement.getText(remoteRulesColumn),
                     statement.getLong(displayOrderColumn)));
            }

            // Returns an empty list when the table has no rows.
            return profiles;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns every rule in the table. Sorting by route_profile_id and then by rule_order keeps
    * each profile's rules together and in order.
    */
   public List<RouteRuleEntity> allRules() {
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         // A profile's rules come out as one unbroken block. For example, rules (2,1), (1,0) and
         // (2,0) come back as (1,0), (2,0), (2,1).
         SQLiteStatement statement = connection.prepare("SELECT * FROM route_rules ORDER BY route_profile_id, rule_order");
         try {
            int routeProfileIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "route_profile_id");
            int ruleOrderColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "rule_order");
            int nameColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
            int typeColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
            int ipVersionColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ip_version");
            int networkColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "network");
            int protocolColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "protocol");
            int inboundJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "inbound_json");
            int domainJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_json");
            int domainSuffixJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_suffix_json");
            int domainKeywordJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_keyword_json");
            int domainRegexJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "domain_regex_json");
            int sourceIpCidrJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_ip_cidr_json");
            int sourceIpIsPrivateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_ip_is_private");
            int ipCidrJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ip_cidr_json");
            int ipIsPrivateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ip_is_private");
            int sourcePortJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_port_json");
            int sourcePortRangeJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_port_range_json");
            int portJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "port_json");
            int portRangeJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "port_range_json");
            int processNameJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "process_name_json");
            int processPathJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "process_path_json");
            int processPathRegexJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "process_path_regex_json");
            int packageNameJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "package_name_json");
            int ruleSetJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "rule_set_json");
            int invertColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "invert");
            int outboundIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "outbound_id");
            int actionColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "action");
            int rejectMethodColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "reject_method");
            int noDropColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "no_drop");
            int overrideAddressColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "override_address");
            int overridePortColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "override_port");
            int sniffersJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sniffers_json");
            int sniffOverrideDestColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sniff_override_dest");
            int strategyColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "strategy");
            int wifiSsidJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "wifi_ssid_json");
            int wifiBssidJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "wifi_bssid_json");
            int tlsSpoofColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_spoof");
            int tlsSpoofMethodColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_spoof_method");
            int networkTypeJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "network_type_json");
            int networkIsExpensiveColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "network_is_expensive");
            int packageNameRegexJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "package_name_regex_json");
            int tlsFragmentColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_fragment");
            int tlsFragmentFallbackDelayColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_fragment_fallback_delay");
            int tlsRecordFragmentColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tls_record_fragment");
            int disabledColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "disabled");
            ArrayList rules = new ArrayList();

            while(statement.step()) {
               // The mapping is the same as in queryRulesOf, but this lambda does not call it.
               // Column changes must be made in both places.
               rules.add(new RouteRuleEntity(
                     statement.getLong(routeProfileIdColumn),
                     (int)statement.getLong(ruleOrderColumn),
                     statement.getText(nameColumn),
                     (int)statement.getLong(typeColumn),
                     statement.getText(ipVersionColumn),
                     statement.getText(networkColumn),
                     statement.getText(protocolColumn),
                     statement.getText(inboundJsonColumn),
                     statement.getText(domainJsonColumn),
                     statement.getText(domainSuffixJsonColumn),
                     statement.getText(domainKeywordJsonColumn),
                     statement.getText(domainRegexJsonColumn),
                     statement.getText(sourceIpCidrJsonColumn),
                     (int)statement.getLong(sourceIpIsPrivateColumn) != 0,
                     statement.getText(ipCidrJsonColumn),
                     (int)statement.getLong(ipIsPrivateColumn) != 0,
                     statement.getText(sourcePortJsonColumn),
                     statement.getText(sourcePortRangeJsonColumn),
                     statement.getText(portJsonColumn),
                     statement.getText(portRangeJsonColumn),
                     statement.getText(processNameJsonColumn),
                     statement.getText(processPathJsonColumn),
                     statement.getText(processPathRegexJsonColumn),
                     statement.getText(packageNameJsonColumn),
                     statement.getText(ruleSetJsonColumn),
                     (int)statement.getLong(invertColumn) != 0,
                     statement.getLong(outboundIdColumn),
                     statement.getText(actionColumn),
                     statement.getText(rejectMethodColumn),
                     (int)statement.getLong(noDropColumn) != 0,
                     statement.getText(overrideAddressColumn),
                     statement.getText(overridePortColumn),
                     statement.getText(sniffersJsonColumn),
                     (int)statement.getLong(sniffOverrideDestColumn) != 0,
                     statement.getText(strategyColumn),
                     statement.getText(wifiSsidJsonColumn),
                     statement.getText(wifiBssidJsonColumn),
                     statement.getText(tlsSpoofColumn),
                     statement.getText(tlsSpoofMethodColumn),
                     statement.getText(networkTypeJsonColumn),
                     (int)statement.getLong(networkIsExpensiveColumn) != 0,
                     statement.getText(packageNameRegexJsonColumn),
                     (int)statement.getLong(tlsFragmentColumn) != 0,
                     statement.getText(tlsFragmentFallbackDelayColumn),
                     (int)statement.getLong(tlsRecordFragmentColumn) != 0,
                     (int)statement.getLong(disabledColumn) != 0));
            }

            return rules;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns the number of profile rows, or 0 for an empty table.
    */
   public long count() {
      return (Long)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM route_profiles");
         try {
            // COUNT(*) always yields one row, so the 0L branch only runs if step returns false.
            return statement.step() ? statement.getLong(0) : 0L;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns the stored DNS JSON only for a profile whose custom_dns flag is nonzero. It returns
    * null when the id does not exist, when custom_dns is 0 or when dns_json is NULL.
    */
   public String customDnsJson(long id) {
      return (String)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         SQLiteStatement statement = connection.prepare("SELECT dns_json FROM route_profiles WHERE id = ? AND custom_dns != 0");
         try {
            statement.bindLong(1, id);
            // The isNull check runs only after step has returned true, so a missing row never
            // reaches getText.
            return statement.step() && !statement.isNull(0) ? statement.getText(0) : null;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Deletes only the route_profiles row with this id. The count from SQLiteConnectionUtil.getTotalChangedRows
    * is read after step(), so it covers this DELETE.
    */
   public int deleteProfile(long id) {
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         SQLiteStatement statement = connection.prepare("DELETE FROM route_profiles WHERE id = ?");
         try {
            statement.bindLong(1, id);
            statement.step();
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns the display_order of one profile, or null when no row has this id.
    */
   public Long displayOrderOf(long id) {
      return (Long)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         SQLiteStatement statement = connection.prepare("SELECT display_order FROM route_profiles WHERE id = ?");
         try {
            statement.bindLong(1, id);
            return statement.step() && !statement.isNull(0) ? Long.valueOf(statement.getLong(0)) : null;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Loads one profile by id, or returns null when no row matches. Only the first row is read.
    */
   public RouteProfileEntity getProfile(long id) {
      return (RouteProfileEntity)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         SQLiteStatement statement = connection.prepare("SELECT * FROM route_profiles WHERE id = ?");
         try {
            statement.bindLong(1, id);
            int idColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int nameColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
            int defaultOutboundIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "default_outbound_id");
            int isRemoteColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "is_remote");
            int remoteUrlColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remote_url");
            int autoUpdateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "auto_update");
            int remoteLastUpdateColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remote_last_update");
            int isRawColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "is_raw");
            int rawRouteColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "raw_route");
            int preventModificationsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "prevent_modifications");
            int endpointProfileIdsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "endpoint_profile_ids");
            int innerHopEndpointIdsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "inner_hop_endpoint_ids");
            int dnsJsonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "dns_json");
            int customDnsColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "custom_dns");
            int sourceGidColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "source_gid");
            int remoteRulesColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remote_rules");
            int displayOrderColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "display_order");
            // profile stays null unless step finds a row.
            RouteProfileEntity profile = null;
            if (statement.step()) {
               profile = new RouteProfileEntity(
                     statement.getLong(idColumn),
                     statement.getText(nameColumn),
                     statement.getLong(defaultOutboundIdColumn),
                     (int)statement.getLong(isRemoteColumn) != 0,
                     statement.getText(remoteUrlColumn),
                     (int)statement.getLong(autoUpdateColumn) != 0,
                     statement.getLong(remoteLastUpdateColumn),
                     (int)statement.getLong(isRawColumn) != 0,
                     statement.getText(rawRouteColumn),
                     (int)statement.getLong(preventModificationsColumn) != 0,
                     statement.getText(endpointProfileIdsColumn),
                     statement.getText(innerHopEndpointIdsColumn),
                     statement.getText(dnsJsonColumn),
                     (int)statement.getLong(customDnsColumn) != 0,
                     statement.getLong(sourceGidColumn),
                     statement.isNull(remoteRulesColumn) ? null : statement.getText(remoteRulesColumn),
                     statement.getLong(displayOrderColumn));
            }

            return profile;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * True only when a row with this id exists and its is_raw flag is 0. A missing id and a raw
    * profile both give false.
    */
   public boolean isUsable(long id) {
      return (Boolean)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         // EXISTS always returns exactly one row holding 0 or 1, so step normally returns true.
         SQLiteStatement statement = connection.prepare("SELECT EXISTS(SELECT 1 FROM route_profiles WHERE id = ? AND is_raw = 0)");
         try {
            statement.bindLong(1, id);
            // The fallback false applies only if step returns false.
            return statement.step() ? (int)statement.getLong(0) != 0 : false;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns the id the database assigned. For an entity with id 0 this is the new row id chosen
    * through the nullif in the insert SQL.
    */
   public long insertProfile(RouteProfileEntity profile) {
      return (Long)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         return this.__insertAdapterOfRouteProfileEntity.insertAndReturnId(connection, profile);
      });
   }

   /**
    * Returns one more than the largest display_order, so a new profile sorts after all existing
    * ones.
    */
   public long nextDisplayOrder() {
      return (Long)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         // COALESCE covers an empty table. With no rows MAX is NULL, which becomes -1 and gives 0.
         // With a largest order of 4 the result is 5.
         SQLiteStatement statement = connection.prepare("SELECT COALESCE(MAX(display_order), -1) + 1 FROM route_profiles");
         try {
            return statement.step() ? statement.getLong(0) : 0L;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Runs the shared outbound-id helper in a read-only call. Its ids are unique and positive.
    */
   public List<Long> referencedOutboundIds() {
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         return queryReferencedOutboundIds(connection);
      });
   }

   /**
    * Points every profile whose default outbound is from at to instead, and returns how many
    * profile rows changed.
    */
   public int replaceDefaultOutbound(long from, long to) {
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         // Binding to at position 1 and from at position 2 matches the SET-then-WHERE order.
         // Swapping them would rewrite the wrong rows.
         SQLiteStatement statement = connection.prepare("UPDATE route_profiles SET default_outbound_id = ? WHERE default_outbound_id = ?");
         try {
            statement.bindLong(1, to);
            statement.bindLong(2, from);
            statement.step();
            // The count is read right after step, so it reflects this UPDATE. For example, moving
            // from 7 to 9 when two profiles use 7 returns 2, and it returns 0 when none do.
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Like replaceDefaultOutbound, but it rewrites route_rules.outbound_id and returns the number
    * of rules changed. Together the two methods cover both places that referencedOutboundIds
    * reads.
    */
   public int replaceRuleOutbound(long from, long to) {
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         SQLiteStatement statement = connection.prepare("UPDATE route_rules SET outbound_id = ? WHERE outbound_id = ?");
         try {
            statement.bindLong(1, to);
            statement.bindLong(2, from);
            statement.step();
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Deletes every profile row. This statement touches only route_profiles, so clearing rules
    * needs deleteRules.
    */
   public void reset() {
      DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         SQLiteStatement statement = connection.prepare("DELETE FROM route_profiles");
         try {
            statement.step();
         } finally {
            statement.close();
         }
         return null;
      });
   }

   /**
    * Runs queryRulesOf for one profile in a read-only call.
    */
   public List<RouteRuleEntity> rulesOf(long routeProfileId) {
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         return queryRulesOf(routeProfileId, connection);
      });
   }

   /**
    * Sets one profile's display_order and returns the changed row count, which is 0 when the id
    * does not exist.
    */
   public int setDisplayOrder(long id, long displayOrder) {
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         SQLiteStatement statement = connection.prepare("UPDATE route_profiles SET display_order = ? WHERE id = ?");
         try {
            statement.bindLong(1, displayOrder);
            statement.bindLong(2, id);
            statement.step();
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns the distinct positive source_gid values of the given profiles. Ids that match no row
    * add nothing.
    */
   public List<Long> sourceGroups(List<Long> ids) {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT DISTINCT source_gid FROM route_profiles WHERE id IN (");
      // One placeholder is written for each id. For example, ids [3, 5, 8] produce "id IN
      // (?,?,?)". The SQL is built outside the lambda because it depends only on the list size.
      StringUtil.appendPlaceholders(builder, ids.size());
      builder.append(") AND source_gid > 0");
      String query = builder.toString();
      return (List)DBUtil.performBlocking(this.__db, true, false, (connection) -> {
         SQLiteStatement statement = connection.prepare(query);
         try {
            Iterator iterator = ids.iterator();

            // Placeholders are numbered from 1 and bound in the list's iteration order, so index
            // and element stay paired. Each element is unboxed, so a null element throws
            // NullPointerException.
            for(int index = 1; iterator.hasNext(); ++index) {
               statement.bindLong(index, (Long)iterator.next());
            }

            ArrayList groups = new ArrayList();

            // DISTINCT means two profiles from the same group add that group once, and the > 0
            // filter leaves out profiles with source_gid 0.
            while(statement.step()) {
               groups.add(Long.valueOf(statement.getLong(0)));
            }

            return groups;
         } finally {
            statement.close();
         }
      });
   }

   /**
    * Returns how many rows the adapter updated. That is 1 when a profile with the entity's id
    * exists and 0 otherwise.
    */
   public int updateProfile(RouteProfileEntity profile) {
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         return this.__updateAdapterOfRouteProfileEntity.handle(connection, profile);
      });
   }
}
