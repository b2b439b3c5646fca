/*
 * Runs every query of TrackedLocationsDataSource against the trigger events database. It overrides
 * the two constructor hooks, so the base constructor builds its column list from this table's
 * names.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;

public class TriggerEventsDataSource extends TrackedLocationsDataSource {

    public TriggerEventsDataSource(Context context) {
        super(context);
    }

    @Override
    protected void initDBHelper(Context context) {
        dbHelper = new TriggerEventsDBHelper(context);
    }

    @Override
    protected void initProperties() {
        tableLocation = TriggerEventsDBHelper.TABLE_TRACKED_LOCATIONS;
        columnBatchId = TriggerEventsDBHelper.COLUMN_BATCH_ID;
        columnTrackedLocationId = TriggerEventsDBHelper.COLUMN_TRACKED_LOCATION_ID;
        columnTrackedLocationJson = TriggerEventsDBHelper.COLUMN_TRACKED_LOCATION_JSON;
    }
}
