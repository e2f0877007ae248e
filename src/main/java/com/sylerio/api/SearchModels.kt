package com.sylerio.api

/** Top-level factory for [SearchOptions] with a lambda DSL. */
public fun searchOptions(block: SearchOptionsBuilder.() -> Unit): SearchOptions =
    SearchOptionsBuilder().apply(block).build()
