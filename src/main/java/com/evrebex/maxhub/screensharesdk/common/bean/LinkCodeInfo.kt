/*
 * Holds what the server returns for a link code: the related meeting and air codes, plus a nested
 * PropertiesDTO with passwords and a user id. All fields are nullable and null until filled.
 */
package com.evrebex.maxhub.screensharesdk.common.bean

class LinkCodeInfo {
    var linkCode: String? = null
    var meetingCode: String? = null
    var pubAirCode: String? = null
    var priAirCode: String? = null
    var webAirCode: String? = null
    var properties: PropertiesDTO? = null

    /**
     * properties is left out here, so PropertiesDTO values do not appear in this output.
     */
    override fun toString(): String {
        return "LinkCodeInfo(linkCode=$linkCode, meetingCode=$meetingCode, pubAirCode=$pubAirCode, priAirCode=$priAirCode, webAirCode=$webAirCode)"
    }


    class PropertiesDTO {
        var meetingPassword: String? = null
        var masterPassword: String? = null
        var userId: String? = null

        override fun toString(): String {
            return "PropertiesDTO(meetingPassword=$meetingPassword, masterPassword=$masterPassword, userId=$userId)"
        }
    }
}
