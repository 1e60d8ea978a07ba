/*
 * Contract for fragments that need the bound radio service: MainActivity hands the service over
 * once it is bound, or at once when the fragment is shown while already bound.
 */
package com.norritec.dvs.ui

import com.norritec.dvs.service.RadioServiceCommon

/** Fragment yang butuh servis radio setelah servis terikat (dipanggil MainActivity). */
interface ServiceAware {
    fun onServiceReady(service: RadioServiceCommon)
}
