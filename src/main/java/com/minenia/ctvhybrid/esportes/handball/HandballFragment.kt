/*
 * Shows live events for slug "handball" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.handball

import com.minenia.ctvhybrid.esportes.EsporteFragment

class HandballFragment : EsporteFragment("handball")
