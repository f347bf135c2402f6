package com.alsafen.parental.data

import kotlinx.serialization.json.Json

/** The package's Json: stored and received JSON may carry keys the classes do not declare. */
val json = Json { ignoreUnknownKeys = true }
