package com.garvano.haultalk.core.api

/** Supplies the session token for requests, or null when there is none. */
fun interface TokenSource { fun token(): OdToken? }
