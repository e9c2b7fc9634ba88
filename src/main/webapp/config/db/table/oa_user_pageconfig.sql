create table oa_user_pageconfig
(
id int not null,
unit int not null,
name varchar(255) null,
url varchar(1000) null,
primary key (unit, id)
)
