/*
 * Item container tags, which LayoutDao queries also spell out literally.
 */
@file:JvmName("LauncherDatabaseKt")

package com.talrolor.mobiledance.storage

const val CONTAINER_WORKSPACE = "WORKSPACE"

const val CONTAINER_DOCK = "DOCK"
