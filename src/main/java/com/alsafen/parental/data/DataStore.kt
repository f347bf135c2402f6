package com.alsafen.parental.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

// DataStore allows one instance per file in a process, so each file's store is made once.
private val stores = HashMap<File, DataStore<Preferences>>()

/** The app's preferences store in its files dir. */
fun getDataStore(context: Context): DataStore<Preferences> = synchronized(stores) {
    val file = File(context.applicationContext.filesDir, "datastore/settings.preferences_pb")
    stores.getOrPut(file) { PreferenceDataStoreFactory.create(produceFile = { file }) }
}
