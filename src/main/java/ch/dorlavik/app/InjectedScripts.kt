/*
 * Holds one JavaScript bootstrap for the WebView's pages. It sets a mobile viewport and adds a
 * single style block that widens containers and hides upload and public-site links. When
 * AndroidBridge is present, it replaces Notification with a shim that forwards to
 * AndroidBridge.showNotification. It also wraps fetch and sendBeacon so that joining or leaving
 * the voice room reaches AndroidBridge.setVoiceActive. On voice.php it hides the screen-share
 * button, and on the login page it ticks and hides the remember checkbox. It hides links that
 * start with the listed prefixes.
 */
package ch.dorlavik.app

object InjectedScripts {

    /**
     * Script injecté dans les pages du WebView.
     *
     * Responsabilités :
     *  - Corriger le viewport et injecter le CSS de l'app
     *  - Intercepter new Notification() → AndroidBridge
     *  - Détecter voice_api.php join/leave → AndroidBridge
     *  - Masquer le bouton de partage d'écran sur voice.php
     *  - Forcer la case "rester connecté" si elle est présente
     *  - Masquer les liens hors de l'app
     */
    const val BOOTSTRAP = """
(function () {
    "use strict";
    if (window.__dorlavikAppReady) return;
    window.__dorlavikAppReady = true;

    // ---------------------------------------------------------
    // 0) Correctif Viewport & Injection CSS (Kavita + App)
    // ---------------------------------------------------------
    function fixViewportAndLayout() {
        // Force la balise viewport mobile pour éviter le rendu étroit/étiré
        var meta = document.querySelector('meta[name="viewport"]');
        if (!meta) {
            meta = document.createElement('meta');
            meta.name = 'viewport';
            if (document.head) document.head.appendChild(meta);
        }
        meta.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no');

        // Styles CSS personnalisés
        if (!document.getElementById("dorlavikInjectedCss")) {
            var style = document.createElement("style");
            style.id = "dorlavikInjectedCss";
            style.textContent = `
                /* Correctif Kavita (library.site.example) : suppression des contraintes de largeur */
                html, body, app-root, mat-sidenav-container, mat-sidenav-content,
                .main-container, .container, .container-fluid, .content-container,
                .card-grid, .cards-wrapper, mat-card, .grid-container, app-dashboard {
                    width: 100% !important;
                    min-width: 100% !important;
                    max-width: 100vw !important;
                    margin-left: 0 !important;
                    margin-right: 0 !important;
                    padding-left: 2px !important;
                    padding-right: 2px !important;
                    box-sizing: border-box !important;
                }

                /* Réorganisation des grilles de livres/mangas sur mobile */
                .card-grid, .grid, .cards-container {
                    display: flex !important;
                    flex-wrap: wrap !important;
                    justify-content: center !important;
                    gap: 8px !important;
                    padding: 0 !important;
                }

                [class*="col-"] {
                    max-width: 100% !important;
                }

                /* Masque les sections et cartes Hub d'upload */
                .hub-section:has(.hub-card[href*="upload.plus.site.example"]),
                .hub-section:has(.hub-card[href*="upload.library.site.example"]),
                .hub-card[href*="upload.plus.site.example"],
                .hub-card[href*="upload.library.site.example"] {
                    display: none !important;
                }

                /* Page de connexion : masque le lien de retour et la case "Se souvenir de moi" */
                .back-link,
                .field:has(#remember) {
                    display: none !important;
                }

                /* Masque les liens d'upload et le site public.
                   Les accès à plus.site.example, library.site.example et roms.site.example SONT CONSERVÉS. */
                a[href^="https://upload.plus.site.example"],
                a[href^="https://upload.library.site.example"],
                a[href="https://site.example"] {
                    display: none !important;
                }
            `;
            if (document.head) {
                document.head.appendChild(style);
            } else if (document.documentElement) {
                document.documentElement.appendChild(style);
            }
        }
    }

    fixViewportAndLayout();
    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", fixViewportAndLayout);
    } else {
        fixViewportAndLayout();
    }

    // ---------------------------------------------------------
    // 1) Pont de notifications
    // ---------------------------------------------------------
    if (typeof AndroidBridge !== "undefined") {

        function AppNotification(title, options) {
            options = options || {};
            try {
                AndroidBridge.showNotification(
                    String(title || "Exemplia"),
                    String(options.body || ""),
                    String(options.tag || ""),
                    String(window.location.href)
                );
            } catch (e) {}
            this.close = function () {};
            this.onclick = null;
        }

        AppNotification.permission = "granted";
        AppNotification.requestPermission = function (cb) {
            if (cb) cb("granted");
            return Promise.resolve("granted");
        };

        window.Notification = AppNotification;
    }

    // ---------------------------------------------------------
    // 2) Détection entrée / sortie du salon vocal
    // ---------------------------------------------------------
    if (typeof AndroidBridge !== "undefined" && window.fetch) {
        var originalFetch = window.fetch;

        window.fetch = function (input, init) {
            try {
                var url = (typeof input === "string") ? input : (input && input.url) || "";

                if (url.indexOf("voice_api.php") !== -1 && init && init.body instanceof FormData) {
                    var action = init.body.get("action");

                    if (action === "join") {
                        return originalFetch.apply(this, arguments).then(function (response) {
                            response.clone().json().then(function (data) {
                                if (data && data.ok) AndroidBridge.setVoiceActive(true);
                            }).catch(function () {});
                            return response;
                        });
                    }

                    if (action === "leave") {
                        AndroidBridge.setVoiceActive(false);
                    }
                }
            } catch (e) {}

            return originalFetch.apply(this, arguments);
        };

        if (navigator.sendBeacon) {
            var originalBeacon = navigator.sendBeacon.bind(navigator);
            navigator.sendBeacon = function (url, data) {
                try {
                    if (String(url).indexOf("voice_api.php") !== -1) {
                        AndroidBridge.setVoiceActive(false);
                    }
                } catch (e) {}
                return originalBeacon(url, data);
            };
        }
    }

    // ---------------------------------------------------------
    // 3) Partage d'écran indisponible en WebView
    // ---------------------------------------------------------
    function hideScreenShare() {
        var btn = document.getElementById("btnShare");
        if (!btn) return;
        btn.style.display = "none";

        if (document.getElementById("appShareNote")) return;
        var note = document.createElement("p");
        note.id = "appShareNote";
        note.style.cssText = "font-size:12.5px;color:#888;margin-top:10px;";
        note.textContent = "Le partage d'écran n'est pas disponible depuis l'application — utilisez un navigateur sur ordinateur. Vous pouvez en revanche voir l'écran partagé par les autres.";
        btn.parentNode.appendChild(note);
    }

    if (window.location.href.indexOf("voice.php") !== -1) {
        if (document.readyState === "loading") {
            document.addEventListener("DOMContentLoaded", hideScreenShare);
        } else {
            hideScreenShare();
        }
        setInterval(hideScreenShare, 1000);
    }

    // ---------------------------------------------------------
    // 4) Page de connexion : "rester connecté" toujours actif
    // ---------------------------------------------------------
    function forceRememberMe() {
        var checkbox = document.getElementById("remember");
        if (!checkbox) return;

        checkbox.checked = true;

        var field = checkbox.closest(".field");
        if (field) field.style.display = "none";
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", forceRememberMe);
    } else {
        forceRememberMe();
    }

    // ---------------------------------------------------------
    // 5) Masque les liens hors de l'app dans les menus déroulants
    //    (plus, library et roms sont CONSERVÉS)
    // ---------------------------------------------------------
    var EXTERNAL_LINK_PREFIXES = [
        "https://upload.plus.site.example",
        "https://upload.library.site.example",
        "https://site.example"
    ];

    function hideExternalMenuLinks() {
        document.querySelectorAll("a[href]").forEach(function (link) {
            var href = link.getAttribute("href") || "";
            var isExternal = EXTERNAL_LINK_PREFIXES.some(function (prefix) {
                return href === prefix || href.indexOf(prefix) === 0;
            });
            if (isExternal) link.style.display = "none";
        });
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", hideExternalMenuLinks);
    } else {
        hideExternalMenuLinks();
    }
    setInterval(hideExternalMenuLinks, 1000);
})();
"""
}
