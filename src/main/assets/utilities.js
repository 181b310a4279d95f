// Script helpers loaded once at start: the app needs none beyond its Java bridge (JsEngineHelper.registerInterfaces).
