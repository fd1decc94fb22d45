/*
 * Shows live events for slug "rugby" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.rugbi

import com.minenia.ctvhybrid.esportes.EsporteFragment

class RugbiFragment : EsporteFragment("rugby")
