-- The tables of the CMP entities (WEB-INF/cmp.xml): an auto-increment id,
-- a column per CMP field, a column <field>_id per single-valued relation,
-- and link tables.

CREATE TABLE IF NOT EXISTS realm (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  owner_id INT,
  default_policy_id INT,
  anonymous_role_name VARCHAR(255),
  owner_role_name VARCHAR(255),
  user_role_name VARCHAR(255),
  moderator_role_name VARCHAR(255),
  administrator_role_name VARCHAR(255),
  role_name5 VARCHAR(255),
  role_name6 VARCHAR(255),
  role_name7 VARCHAR(255),
  role_name8 VARCHAR(255),
  role_name9 VARCHAR(255),
  role_name10 VARCHAR(255),
  role_name11 VARCHAR(255),
  role_name12 VARCHAR(255),
  role_name13 VARCHAR(255),
  role_name14 VARCHAR(255),
  role_name15 VARCHAR(255),
  read_perm_name VARCHAR(255),
  comment_perm_name VARCHAR(255),
  edit_perm_name VARCHAR(255),
  create_perm_name VARCHAR(255),
  delete_perm_name VARCHAR(255),
  moderate_perm_name VARCHAR(255),
  admin_perm_name VARCHAR(255),
  perm_name7 VARCHAR(255),
  perm_name8 VARCHAR(255),
  perm_name9 VARCHAR(255),
  perm_name10 VARCHAR(255),
  perm_name11 VARCHAR(255),
  perm_name12 VARCHAR(255),
  perm_name13 VARCHAR(255),
  perm_name14 VARCHAR(255),
  perm_name15 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS users (
  id INT AUTO_INCREMENT PRIMARY KEY,
  email VARCHAR(255) UNIQUE,
  public_name VARCHAR(255) UNIQUE,
  password VARCHAR(255),
  cookie VARCHAR(255),
  global_roles INT,
  flags INT
);

CREATE TABLE IF NOT EXISTS policy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  realm_id INT,
  owner_id INT,
  read_mask INT,
  comment_mask INT,
  create_mask INT,
  edit_mask INT,
  delete_mask INT,
  moderate_mask INT,
  admin_mask INT,
  perm7 INT,
  perm8 INT,
  perm9 INT,
  perm10 INT,
  perm11 INT,
  perm12 INT,
  perm13 INT,
  perm14 INT,
  perm15 INT
);

CREATE TABLE IF NOT EXISTS user_roles (
  id INT AUTO_INCREMENT PRIMARY KEY,
  realm_id INT,
  user_id INT,
  role_mask INT
);

CREATE TABLE IF NOT EXISTS category (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  parent_id INT,
  owner_id INT,
  policy_id INT
);

CREATE TABLE IF NOT EXISTS comment_root (
  id INT AUTO_INCREMENT PRIMARY KEY,
  service_id INT,
  object_id INT,
  url VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS comment (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1024),
  body VARCHAR,
  create_time TIMESTAMP,
  priority INT,
  root_id INT,
  owner_id INT,
  parent_id INT
);

CREATE TABLE IF NOT EXISTS question (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1024),
  body VARCHAR,
  create_time TIMESTAMP,
  priority INT,
  category_id INT,
  owner_id INT
);

-- the users who follow a question
CREATE TABLE IF NOT EXISTS subscription (
  user_id INT,
  question_id INT
);

CREATE TABLE IF NOT EXISTS answer (
  id INT AUTO_INCREMENT PRIMARY KEY,
  body VARCHAR,
  create_time TIMESTAMP,
  priority INT,
  question_id INT,
  owner_id INT
);

CREATE TABLE IF NOT EXISTS bugreport (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1024),
  body VARCHAR,
  create_time TIMESTAMP,
  status INT,
  priority INT,
  version_fixed VARCHAR(255),
  fixed_time TIMESTAMP,
  broken_versions VARCHAR(1024),
  votes INT,
  summary VARCHAR,
  owner_id INT,
  developer_id INT,
  policy_id INT,
  category_id INT
);

CREATE TABLE IF NOT EXISTS bugreport_comment (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1024),
  body VARCHAR,
  create_time TIMESTAMP,
  type INT,
  owner_id INT,
  bugreport_id INT
);

CREATE TABLE IF NOT EXISTS weblog (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1024),
  description VARCHAR,
  owner_id INT,
  category_id INT,
  policy_id INT
);

CREATE TABLE IF NOT EXISTS article (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1024),
  body VARCHAR,
  summary VARCHAR,
  priority INT,
  create_time TIMESTAMP,
  weblog_id INT,
  owner_id INT,
  category_id INT,
  comment_root_id INT
);
