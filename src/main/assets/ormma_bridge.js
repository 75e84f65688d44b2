// ormma_bridge.js (bundled): window.ormmaview, the bridge from the page to the app; a link
// opened here leaves the page, where the app's view picks it up.
(function () {
  window.ormmaview = {
    open: function (url) { window.location.href = url; },
    close: function () { if (window.ormma) window.ormma.fireEvent("stateChange", "hidden"); }
  };
})();
