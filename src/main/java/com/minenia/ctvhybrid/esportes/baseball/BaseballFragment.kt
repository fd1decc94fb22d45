/*
 * Shows live events for slug "baseball" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.baseball

import com.minenia.ctvhybrid.esportes.EsporteFragment

class BaseballFragment : EsporteFragment("baseball")
