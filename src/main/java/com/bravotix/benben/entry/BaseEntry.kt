/*
 * Generic holder whose fields are all nullable and start as null, so any value never set stays
 * null. T types both the single-object fields and the list fields.
 */
package com.bravotix.benben.entry

class BaseEntry<T> {

    var userinfor: T? = null
    var timeleft: Int? = null
    var con: String? = null
    var msg: String? = null
    var adv: Boolean? = null
    var right: String? = null
    var stat: String? = null
    var more: Boolean? = null
    var member: String? = null
    var popular: Int? = null
    var ver: String? = null
    var list: List<T>? = null
    var filter: T? = null
    var think: List<T>? = null
    var infor: T? = null
    var black: List<T>? = null
    var record: T? = null
    var permit: T? = null
    var question: List<T>? = null


}
