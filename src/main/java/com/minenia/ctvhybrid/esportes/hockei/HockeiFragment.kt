/*
 * Shows live events for slug "ice-hockey" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.hockei

import com.minenia.ctvhybrid.esportes.EsporteFragment

class HockeiFragment : EsporteFragment("ice-hockey")
