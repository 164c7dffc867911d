/* Stand-in for the krpano gyroscope plugin: the viewer stand-in has no view to steer, so it does nothing. */
var krpanoplugin = function () {};
