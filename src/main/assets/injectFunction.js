(function () {
    /* Helpers the app may inject into a page; nothing uses them yet. */
    if (!window.LeomaInjectFunction) {
        window.LeomaInjectFunction = {
            ready: function (fn) {
                if (window.Leoma) {
                    fn(window.Leoma);
                } else {
                    document.addEventListener('DOMContentLoaded', function () {
                        fn(window.Leoma);
                    });
                }
            }
        };
    }
})();
