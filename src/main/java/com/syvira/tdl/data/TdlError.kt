/*
 * A refused request: the HTTP status and the server's detail text, shown to the user.
 */
package com.syvira.tdl.data

class TdlError(val status: Int, val detail: String) : Exception(detail)
