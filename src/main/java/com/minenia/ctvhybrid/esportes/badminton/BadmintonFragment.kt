/*
 * Shows live events for slug "badminton" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.badminton

import com.minenia.ctvhybrid.esportes.EsporteFragment

class BadmintonFragment : EsporteFragment("badminton")
