create table app_treedefine
(
id varchar(50) not null,
name varchar(255) null,
nodetype varchar(50) null,
type varchar(50) null,
dsn varchar(255) null,
sqldefine text null,
statictree text null,
scriptcode text null,
formula text null,
primary key (id)
)
