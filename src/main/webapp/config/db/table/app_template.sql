create table app_template
(
id varchar(50) not null,
nodetype varchar(50) null,
db text null,
primary key (id)
)
