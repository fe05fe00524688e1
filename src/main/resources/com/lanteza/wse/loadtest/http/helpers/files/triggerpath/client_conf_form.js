/* Shows the fields of the chosen client type and posts the configuration form. */
var clientTypes = [
CLIENTTYPELIST
];
var clientParams = [
CLIENTTYPEPARAMETERLIST			"ClientType"
];

/* Called after each page load: shows the chosen type and the groups of its chosen options. */
window.clientConfInit = function () {
	var type = document.getElementById("ClientType");
	var i;
	if (type) {
		for (i = 0; i < clientTypes.length; i++) {
			var box = document.getElementById(clientTypes[i] + "-conf");
			if (box) {
				box.style.display = (clientTypes[i] === type.value) ? "block" : "none";
			}
		}
	}
	var groups = document.querySelectorAll("#content .group");
	for (i = 0; i < groups.length; i++) {
		var from = document.getElementById(groups[i].getAttribute("data-for"));
		var value = from ? from.value : groups[i].getAttribute("data-is");
		groups[i].style.display = (value === groups[i].getAttribute("data-when")) ? "block" : "none";
	}
};

document.addEventListener("change", function () {
	window.clientConfInit();
});

document.addEventListener("submit", function (e) {
	if (e.target.id !== "ClientConfForm") {
		return;
	}
	e.preventDefault();
	var body = [];
	for (var i = 0; i < clientParams.length; i++) {
		var field = document.getElementById(clientParams[i]);
		if (field) {
			body.push(encodeURIComponent(clientParams[i]) + "=" + encodeURIComponent(field.value));
		}
	}
	window.postContent("APPPATH/client_conf_update.html", body.join("&"));
});
