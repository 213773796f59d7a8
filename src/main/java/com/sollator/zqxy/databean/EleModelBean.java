package com.sollator.zqxy.databean;

/**
 * A charger's use mode: the same xyms record as a dryer's.
 */
public class EleModelBean extends DryerModelBean {
}
