create table wx_my_subject
(
id int identity not null,
college_name varchar(255) null,
yxs_name varchar(255) null,
zy_name varchar(255) null,
primary key (id)
)
