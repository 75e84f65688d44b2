// mraid.js (bundled): the mraid object that MRAID banner pages call, on top of ormma.js.
(function () {
  window.mraid = {
    getVersion: function () { return "1.0"; },
    getState: function () { return window.ormma ? window.ormma.getState() : "loading"; },
    isViewable: function () { return true; },
    addEventListener: function (event, fn) { if (window.ormma) window.ormma.addEventListener(event, fn); },
    removeEventListener: function (event, fn) { if (window.ormma) window.ormma.removeEventListener(event, fn); },
    open: function (url) { window.ormmaview.open(url); },
    close: function () { window.ormmaview.close(); }
  };
})();
