package com.valvavan.bleradar

import com.uber.h3core.H3Core

/** Перевод координат в адрес H3-ячейки */
object H3Util {

    /** Резолюция ячейки по умолчанию */
    const val RESOLUTION = 9

    /**
     * Created on first use, so the H3 native library loads only when a cell is requested.
     */
    private val core: H3Core by lazy { H3Core.newSystemInstance() }

    /** Возвращает H3-ячейку (hex-адрес) для координат */
    fun cellForLocation(lat: Double, lon: Double, resolution: Int = RESOLUTION): String {
        return core.latLngToCellAddress(lat, lon, resolution)
    }
}
