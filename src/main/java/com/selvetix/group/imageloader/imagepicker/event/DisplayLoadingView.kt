package com.selvetix.group.imageloader.imagepicker.event

/**
 * Posted when an upload of picked pictures starts, so the page shows its loading view.
 */
class DisplayLoadingView
