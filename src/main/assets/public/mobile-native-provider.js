// The wallet's provider for dapp pages. DappBrowserPlugin runs this at document start and again on every
// page load: it installs once. window.ethereum.request() posts {id, method, params} to the app's
// DegensNativeWallet listener; the app answers through window.__degensNativeWalletResolve(payloadJson).
(function () {
  if (window.__degensNativeWalletResolve) return;
  var pending = {};
  var lastId = 0;

  window.__degensNativeWalletResolve = function (payloadJson) {
    var payload = JSON.parse(payloadJson);
    var request = pending[payload.id];
    if (!request) return;
    delete pending[payload.id];
    if (payload.error) {
      var error = new Error(payload.error.message);
      error.code = payload.error.code;
      request.reject(error);
    } else {
      request.resolve(payload.result);
    }
  };

  window.ethereum = {
    request: function (args) {
      return new Promise(function (resolve, reject) {
        var id = 'degens-' + Date.now() + '-' + ++lastId;
        pending[id] = { resolve: resolve, reject: reject };
        DegensNativeWallet.postMessage(JSON.stringify({ id: id, method: args && args.method, params: args && args.params }));
      });
    }
  };
})();
