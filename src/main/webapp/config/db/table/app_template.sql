create table app_template
(
id varchar(50) not null,
nodetype varchar(50) null,
primary key (id)
)
