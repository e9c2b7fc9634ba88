create table app_user
(
id int not null,
departmentid varchar(50) null,
isgroupmaster int null,
primary key (id)
)
