create table app_treedefine
(
id varchar(50) not null,
name varchar(255) null,
nodetype varchar(50) null,
primary key (id)
)
