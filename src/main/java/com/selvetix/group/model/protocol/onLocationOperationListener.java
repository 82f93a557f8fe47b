package com.selvetix.group.model.protocol;

/**
 * Map operations LocationActivity's buttons ask of the map (MapComponent).
 */
public interface onLocationOperationListener {

    void mapZoomIn();

    void mapZoomout();

    void mapNavi();
}
