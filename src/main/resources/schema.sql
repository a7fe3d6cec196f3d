CREATE TABLE IF NOT EXISTS package_lists (
	id INTEGER AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(80),
	origin INTEGER,
	priority INTEGER,
	approvalrequired BOOLEAN,
	approved BOOLEAN,
	atomic BOOLEAN,
	owner VARCHAR(80),
	autoupdate BOOLEAN,
	description VARCHAR(128));

CREATE TABLE IF NOT EXISTS packages (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(80),
	version VARCHAR(40),
	description VARCHAR(128),
	install BOOLEAN,
	arch VARCHAR(20),
	list_id INTEGER);

CREATE TABLE IF NOT EXISTS repositories (
	id INTEGER AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(80));

CREATE TABLE IF NOT EXISTS repo_list_memberships (
	list_id INTEGER,
	repo_id INTEGER);
