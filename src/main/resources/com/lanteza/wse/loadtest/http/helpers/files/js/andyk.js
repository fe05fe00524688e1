/* Opens the menus and loads the in-page links into the content area. */
(function () {
	function load(method, url, body) {
		var xhr = new XMLHttpRequest();
		xhr.open(method, url, true);
		if (body !== null) {
			xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		xhr.onload = function () {
			document.getElementById("content").innerHTML = xhr.responseText;
			if (window.clientConfInit) {
				window.clientConfInit();
			}
		};
		xhr.send(body);
	}

	window.loadContent = function (url) {
		load("GET", url, null);
	};
	window.postContent = function (url, body) {
		load("POST", url, body);
	};

	document.addEventListener("click", function (e) {
		var a = e.target.closest("a");
		if (!a) {
			return;
		}
		if (a.classList.contains("navhead")) {
			e.preventDefault();
			var list = document.querySelector("ul.subnav." + a.id);
			list.style.display = (list.style.display === "none") ? "block" : "none";
		} else if (a.classList.contains("inpage")) {
			e.preventDefault();
			window.loadContent(a.getAttribute("href"));
		}
	});

	document.addEventListener("DOMContentLoaded", function () {
		window.loadContent("BASEPATH/welcome.html");
	});
})();
